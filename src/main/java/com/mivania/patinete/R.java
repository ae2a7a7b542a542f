package com.mivania.patinete;

public final class R {

  public static final class color {
    public static int fundo = 2130968637;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_background = 2131099769;
    public static int ic_launcher_foreground = 2131099770;
    public static int logo_letras = 2131099771;

    private drawable() {}
  }

  public static final class font {
    public static int archivo_black = 2131165184;

    private font() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131492864;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 2131558428;

    private string() {}
  }

  public static final class style {
    public static int Tema_Patinete = 2131624129;

    private style() {}
  }

  public static final class xml {
    public static int arquivos = 2131755008;

    private xml() {}
  }

  private R() {}
}
