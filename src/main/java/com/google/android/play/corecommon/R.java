package com.google.android.play.corecommon;

/**
 * @noinspection ALL
 */
public final class R {

  public static final class style {

    public static final int Theme_PlayCore_Transparent = 0x7f1302d8;

    private style() {
    }
  }

  private R() {
  }
}
