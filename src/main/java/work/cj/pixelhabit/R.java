package work.cj.pixelhabit;

public final class R {
  private R() {}

  public static final class xml {
    private xml() {}

    public static int data_extraction_rules = 0x7f0b0000;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_notification = 0x7f040000;
    public static int pixel_icon = 0x7f04000d;
  }

  public static final class style {
    private style() {}

    public static int PixelBaseTheme = 0x7f090000;
    public static int PixelTheme = 0x7f090001;
  }
}
