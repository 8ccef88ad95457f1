// Host stand-in: Robolectric's LocaleManager only stores an app's locales. A phone also applies
// them, so that recreated activities show the chosen language; this shadow does that too.
package stubs;

import android.app.LocaleManager;
import android.content.res.Resources;
import android.os.LocaleList;
import java.util.Locale;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocaleManager;

@Implements(value = LocaleManager.class, minSdk = 33)
public class ShadowLocales extends ShadowLocaleManager {
	/** The system's language, which an empty list of app locales falls back to. */
	private static Locale system;

	@Implementation
	@Override
	protected void setApplicationLocales(String packageName, LocaleList locales) {
		super.setApplicationLocales(packageName, locales);
		if (system == null) system = Resources.getSystem().getConfiguration().getLocales().get(0);
		Locale l = locales.isEmpty() ? system : locales.get(0);
		RuntimeEnvironment.setQualifiers("+" + l.getLanguage() + (l.getCountry().isEmpty() ? "" : "-r" + l.getCountry()));
	}
}
