package go.homenode.gojni;

public final class R {
  private R() {}
}
