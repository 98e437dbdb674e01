import javax.microedition.lcdui.Image;

/**
 * Shared state of Game_Canvas: the images of the current screen, the layout positions for the
 * 240 x 320 screen and the values that the screens change between them.
 */
public class Constants {

    // -1 until Game_Canvas.run() has loaded the alphabet and the first images: paint draws nothing.
    public static int State_Game = -1;

    public static boolean Sonido_On = false;

    // Bitmap fonts: a grid of 26 columns by 10 rows, one cell per fontMapChars entry.
    public static Image Fonts_Med = null;
    public static Image Fonts_Peq = null;
    public static char[][] fontMapChars = null;
    // Width in pixels of each character, indexed fila*26+columna as in fontMapChars.
    public static int[] fontYellowModulos_Peq = Anchos(7);
    public static int[] fontYellowModulos_Med = Anchos(10);

    public static Image Logo[] = new Image[2];
    public static Image CoverNew = null;
    public static Image Cover = null;
    public static Image Cover_Title = null;
    public static Image Backg_Menu_Title = null;
    public static Image Boton_Menu = null;
    public static Image IdentifiMenuChoosed = null;
    public static Image Button_Ok = null;
    public static Image Button_Back = null;
    public static Image Flecha_Help = null;

    /**
     * There are eight flags, so Index_Flags stays 0 to 7 and wraps at both ends.
     */
    public static Image Flags[] = new Image[8];
    public static Image Flecha_Izq = null;
    public static Image Flecha_Der = null;

    public static Image Backg_Process = null;
    public static Image BarrEmpty = null;
    public static Image BarrFull = null;
    public static Image Window_Small = null;

    /**
     * Animation strips, drawn one frame at a time through Imagenes.paint.
     */
    public static Imagenes Rollo_Img = null;
    public static Imagenes Aguja_Img = null;
    public static Image Info_Detector = null;
    public static Image corazon = null;
    public static Image PuntoRojo = null;
    public static Image Flecha = null;
    public static Image Transparent = null;

    public static Imagenes Result_Img = null;
    public static Image Boton_Result = null;

    // Main menu: text line of each item (start, language, help, about, exit).
    public static int Item_Main_Menu[] = {1, 2, 3, 4, 5};
    public static int Pos_Butt_Menu_Y = 90;
    public static int Pos_Text_Menu_Y = 98;
    public static int Pos_Dif_Menu_Y = 8;

    // Help and about
    public static int Pos_Help_Y = 80;
    /**
     * The number of help lines visible at once.
     */
    public static int Lineas_State_Help = 15;
    /**
     * The first help line shown. It stays between 0 and the help's line count less
     * Lineas_State_Help.
     */
    public static int gscroll = 0;
    public static int Flecha_Help_Y = 16;
    public static int Pos_About_Y = 90;
    /**
     * This text is drawn with the bitmap font, so every character here must be in fontMapChars.
     */
    public static String aboutInfo[] = {
        "CheatTester",
        "Version 1.0.0",
        "",
        "A joke lie detector.",
        "The results are random",
        "and mean nothing.",
        "",
        "For fun only."
    };

    // Language: flag shown, its X while it slides in, and the slide direction.
    public static int Index_Flags = 0;
    /**
     * The flag's resting X. A right press puts the flag at -135, and it slides back to 60.
     */
    public static int Aux_Deslizante_X = 60;
    public static int Flags_Pos_Y = 160;
    public static boolean Press_Der = false;
    public static boolean Press_Izq = false;

    // Analysis bar, inside Window_Small
    public static int Pos_Bar_Loading_Y = 36;

    // Measurement
    public static int Pos_Rodillo_Y = 70;
    public static int Pos_Aguja_Y = 90;
    public static int Info_Main_GameText_Y = 180;
    public static int Info_Main_StarGameText_Y = 180;
    public static int Pos_Flecha_Y = 215;
    public static int Pos_Flecha_Y2 = 220;
    public static int Pos_Flecha_Current = 215;
    public static int Pos_Corazon_X = 16;
    public static int Pos_Corazon_Y = 20;
    public static int Pos_PRojo_X = 114;
    public static int Pos_PRojo_Y = 29;
    public static int Pos_Text_Puls_X = 200;
    public static int Pos_Text_Puls_Y = 28;

    // Result
    public static int Pos_Line_Result_Y = 80;
    public static int Pos_Result_Text_Y = 160;
    public static int Dif_Result = 24;
    public static int Pos_Boton_Result_Y = 255;
    public static int Pos_Boton_Result_Text_Y = 270;

    /**
     * One width for every cell, so all 260 entries start equal.
     */
    static int[] Anchos(int ancho) {
        int[] anchos = new int[260];
        for (int i = 0; i < anchos.length; i++)
            anchos[i] = ancho;
        return anchos;
    }
}
