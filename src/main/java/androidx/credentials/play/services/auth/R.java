package androidx.credentials.play.services.auth;

/**
 * @noinspection ALL
 */
public final class R {

  public static final class style {

    public static final int Theme_Hidden = 0x7f130289;

    private style() {
    }
  }

  private R() {
  }
}
