package app.ids;

/**
 * Compile-time constants: Java copies each value into the classes that read it, so changing one
 * takes effect only after those classes are recompiled. Look values up by name; the numbers follow
 * no pattern that code can rely on.
 */
public final class StringIds {

    public static final int stringA = 2131820996;
    
    public static final int stringA0 = 2131821137;
    
    public static final int stringA1 = 2131821489;
    
    public static final int stringA2 = 2131821576;
    
    public static final int stringB = 2131820997;
    
    public static final int stringB0 = 2131821138;
    
    public static final int stringB1 = 2131821490;
    
    public static final int stringB2 = 2131821577;
    
    public static final int stringC = 2131820998;
    
    public static final int stringC0 = 2131821139;
    
    public static final int stringC1 = 2131821491;
    
    public static final int stringC2 = 2131821578;
    
    public static final int stringD = 2131820999;
    
    public static final int stringD0 = 2131821140;
    
    public static final int stringD1 = 2131821492;
    
    public static final int stringD2 = 2131821579;
    
    public static final int stringE = 2131821000;
    
    public static final int stringE0 = 2131821141;
    
    /**
     * Not every name has the same number of siblings: stringA runs to stringA2, stringE only to
     * stringE1.
     */
    public static final int stringE1 = 2131821493;
    
    /**
     * Consecutive names can skip values: stringE is 2131821000, stringF is 2131821002.
     */
    public static final int stringF = 2131821002;
    
    public static final int stringF0 = 2131821142;
    
    public static final int stringF1 = 2131821494;
    
    public static final int stringG = 2131821003;
    
    public static final int stringG0 = 2131821143;
    
    public static final int stringG1 = 2131821495;
    
    public static final int stringH = 2131821004;
    
    public static final int stringH0 = 2131821144;
    
    public static final int stringH1 = 2131821519;
    
    public static final int stringI = 2131821005;
    
    public static final int stringI0 = 2131821145;
    
    public static final int stringI1 = 2131821520;
    
    public static final int stringJ = 2131821006;
    
    public static final int stringJ0 = 2131821147;
    
    public static final int stringJ1 = 2131821521;
    
    public static final int stringK = 2131821007;
    
    public static final int stringK0 = 2131821148;
    
    public static final int stringK1 = 2131821496;
    
    public static final int stringL = 2131821008;
    
    public static final int stringL0 = 2131821149;
    
    public static final int stringL1 = 2131821497;
    
    public static final int stringM = 2131821009;
    
    public static final int stringM0 = 2131821150;
    
    public static final int stringM1 = 2131821498;
    
    public static final int stringN = 2131821010;
    
    public static final int stringN0 = 2131821151;
    
    public static final int stringN1 = 2131821499;
    
    public static final int stringO = 2131821011;
    
    /**
     * Values do not follow name order: stringO0 is 2131821162, larger than stringP0 at 2131821152.
     */
    public static final int stringO0 = 2131821162;
    
    public static final int stringO1 = 2131821501;
    
    public static final int stringP = 2131821012;
    
    public static final int stringP0 = 2131821152;
    
    public static final int stringP1 = 2131821502;
    
    public static final int stringQ = 2131821023;
    
    public static final int stringQ0 = 2131821153;
    
    public static final int stringQ1 = 2131821503;
    
    public static final int stringR = 2131821024;
    
    public static final int stringR0 = 2131821154;
    
    public static final int stringR1 = 2131821504;
    
    public static final int stringS = 2131821025;
    
    public static final int stringS0 = 2131821155;
    
    public static final int stringS1 = 2131821505;
    
    public static final int stringT = 2131821026;
    
    public static final int stringT0 = 2131821156;
    
    public static final int stringT1 = 2131821506;
    
    public static final int stringU = 2131821039;
    
    public static final int stringU0 = 2131821157;
    
    public static final int stringU1 = 2131821522;
    
    public static final int stringV = 2131821040;
    
    public static final int stringV0 = 2131821158;
    
    public static final int stringV1 = 2131821523;
    
    public static final int stringW = 2131821041;
    
    public static final int stringW0 = 2131821159;
    
    public static final int stringW1 = 2131821508;
    
    public static final int stringX = 2131821042;
    
    public static final int stringX0 = 2131821265;
    
    public static final int stringX1 = 2131821510;
    
    public static final int stringY = 2131821043;
    
    public static final int stringY0 = 2131821266;
    
    public static final int stringY1 = 2131821529;
    
    public static final int stringZ = 2131821061;
    
    public static final int stringZ0 = 2131821267;
    
    public static final int stringZ1 = 2131821531;
    
    /**
     * stringLa holds a smaller value than stringA, so this group does not continue numerically
     * after stringZ.
     */
    public static final int stringLa = 2131820579;
    
    public static final int stringLa0 = 2131821065;
    
    public static final int stringLa1 = 2131821268;
    
    public static final int stringLa2 = 2131821532;
    
    public static final int stringLb = 2131820580;
    
    public static final int stringLb0 = 2131821066;
    
    public static final int stringLb1 = 2131821274;
    
    public static final int stringLb2 = 2131821533;
    
    public static final int stringLc = 2131820581;
    
    public static final int stringLc0 = 2131821072;
    
    public static final int stringLc1 = 2131821269;
    
    public static final int stringLc2 = 2131821534;
    
    public static final int stringLd = 2131820595;
    
    public static final int stringLd0 = 2131821073;
    
    public static final int stringLd1 = 2131821270;
    
    public static final int stringLd2 = 2131821535;
    
    public static final int stringLe = 2131820598;
    
    public static final int stringLe0 = 2131821074;
    
    public static final int stringLe1 = 2131821271;
    
    public static final int stringLe2 = 2131821536;
    
    public static final int stringLf = 2131820599;
    
    public static final int stringLf0 = 2131821075;
    
    public static final int stringLf1 = 2131821272;
    
    public static final int stringLf2 = 2131821537;
    
    public static final int stringLg = 2131820600;
    
    public static final int stringLg0 = 2131821076;
    
    public static final int stringLg1 = 2131821273;
    
    public static final int stringLg2 = 2131821538;
    
    public static final int stringLh = 2131820618;
    
    public static final int stringLh0 = 2131821077;
    
    public static final int stringLh1 = 2131821275;
    
    public static final int stringLh2 = 2131821539;
    
    public static final int stringLi = 2131820619;
    
    public static final int stringLi0 = 2131821078;
    
    public static final int stringLi1 = 2131821276;
    
    public static final int stringLi2 = 2131821540;
    
    public static final int stringLj = 2131820620;
    
    public static final int stringLj0 = 2131821079;
    
    public static final int stringLj1 = 2131821277;
    
    public static final int stringLj2 = 2131821541;
    
    public static final int stringLk = 2131820621;
    
    public static final int stringLk0 = 2131821080;
    
    public static final int stringLk1 = 2131821278;
    
    public static final int stringLk2 = 2131821542;
    
    public static final int stringLl = 2131820622;
    
    public static final int stringLl0 = 2131821081;
    
    public static final int stringLl1 = 2131821279;
    
    public static final int stringLl2 = 2131821543;
    
    public static final int stringLm = 2131820623;
    
    public static final int stringLm0 = 2131821082;
    
    public static final int stringLm1 = 2131821280;
    
    public static final int stringLm2 = 2131821544;
    
    public static final int stringLn = 2131820767;
    
    public static final int stringLn0 = 2131821083;
    
    public static final int stringLn1 = 2131821322;
    
    public static final int stringLn2 = 2131821545;
    
    public static final int stringLo = 2131820769;
    
    public static final int stringLo0 = 2131821084;
    
    public static final int stringLo1 = 2131821323;
    
    public static final int stringLo2 = 2131821546;
    
    public static final int stringLp = 2131820771;
    
    public static final int stringLp0 = 2131821085;
    
    public static final int stringLp1 = 2131821324;
    
    public static final int stringLp2 = 2131821547;
    
    public static final int stringLq = 2131820772;
    
    public static final int stringLq0 = 2131821086;
    
    public static final int stringLq1 = 2131821325;
    
    public static final int stringLq2 = 2131821548;
    
    public static final int stringLr = 2131820773;
    
    public static final int stringLr0 = 2131821087;
    
    public static final int stringLr1 = 2131821282;
    
    public static final int stringLr2 = 2131821549;
    
    public static final int stringLs = 2131820774;
    
    public static final int stringLs0 = 2131821088;
    
    /**
     * The third member of a name need not lie near its neighbours: stringLs1 is 2131821511 while
     * stringLr1 is 2131821282.
     */
    public static final int stringLs1 = 2131821511;
    
    public static final int stringLs2 = 2131821562;
    
    public static final int stringLt = 2131820775;
    
    public static final int stringLt0 = 2131821089;
    
    public static final int stringLt1 = 2131821512;
    
    public static final int stringLt2 = 2131821566;
    
    public static final int stringLu = 2131820776;
    
    public static final int stringLu0 = 2131821096;
    
    public static final int stringLu1 = 2131821484;
    
    public static final int stringLu2 = 2131821567;
    
    public static final int stringLv = 2131820777;
    
    public static final int stringLv0 = 2131821106;
    
    public static final int stringLv1 = 2131821485;
    
    public static final int stringLv2 = 2131821568;
    
    public static final int stringLw = 2131820795;
    
    public static final int stringLw0 = 2131821134;
    
    public static final int stringLw1 = 2131821486;
    
    public static final int stringLw2 = 2131821569;
    
    public static final int stringLx = 2131820993;
    
    public static final int stringLx0 = 2131821135;
    
    public static final int stringLx1 = 2131821487;
    
    public static final int stringLx2 = 2131821573;
    
    public static final int stringLy = 2131820994;
    
    public static final int stringLy0 = 2131821160;
    
    public static final int stringLy1 = 2131821518;
    
    public static final int stringLy2 = 2131821574;
    
    public static final int stringLz = 2131820995;
    
    public static final int stringLz0 = 2131821161;
    
    public static final int stringLz1 = 2131821488;
    
    public static final int stringLz2 = 2131821575;
}
