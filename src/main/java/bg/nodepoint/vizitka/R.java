package bg.nodepoint.vizitka;

public final class R {
  private R() {}

  public static final class id {
    private id() {}

    public static int btnOpenSite = 0x7f080058;

    public static int btnShare = 0x7f080059;

    public static int btnUpdate = 0x7f08005a;

    public static int etEmail = 0x7f08009e;

    public static int etName = 0x7f08009f;

    public static int etOrg = 0x7f0800a0;

    public static int etPhone = 0x7f0800a1;

    public static int etTitle = 0x7f0800a2;

    public static int etWebsite = 0x7f0800a3;

    public static int ivQrCode = 0x7f0800cf;

    public static int rbLanding = 0x7f08014a;

    public static int rbNews = 0x7f08014b;

    public static int rbSentinel = 0x7f08014c;

    public static int rbUrl = 0x7f08014d;

    public static int rbVCard = 0x7f08014e;

    public static int rbWriteTag = 0x7f08014f;

    public static int rgMode = 0x7f080153;

    public static int tvNfcStatus = 0x7f0801bf;

    public static int tvQrHint = 0x7f0801c0;

    public static int tvQrTitle = 0x7f0801c1;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 0x7f0b001c;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0d0000;

    public static int ic_launcher_round = 0x7f0d0001;
  }

  public static final class string {
    private string() {}

    public static int aid_group_description = 0x7f10001b;

    public static int app_name = 0x7f10001d;

    public static int nfc_hce_description = 0x7f1000a0;
  }

  public static final class style {
    private style() {}

    public static int Theme_NodePointVizitka = 0x7f110271;
  }

  public static final class xml {
    private xml() {}

    public static int apduservice = 0x7f130000;
  }
}
