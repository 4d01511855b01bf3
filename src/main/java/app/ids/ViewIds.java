package app.ids;

/**
 * Compile-time constants: Java copies each value into the classes that read it, so changing one
 * takes effect only after those classes are recompiled.
 */
public final class ViewIds {

    public static final int viewA = 2131296600;
    
    public static final int viewA0 = 2131296921;
    
    public static final int viewB = 2131296601;
    
    public static final int viewB0 = 2131296922;
    
    /**
     * Neighbouring names need not hold consecutive values: viewB is 2131296601, viewC is
     * 2131296609.
     */
    public static final int viewC = 2131296609;
    
    public static final int viewC0 = 2131296923;
    
    public static final int viewD = 2131296610;
    
    public static final int viewD0 = 2131296924;
    
    public static final int viewE = 2131296611;
    
    public static final int viewE0 = 2131296925;
    
    public static final int viewF = 2131296612;
    
    public static final int viewF0 = 2131296926;
    
    public static final int viewG = 2131296613;
    
    public static final int viewG0 = 2131296927;
    
    public static final int viewH = 2131296614;
    
    public static final int viewH0 = 2131296928;
    
    public static final int viewI = 2131296615;
    
    public static final int viewI0 = 2131296929;
    
    public static final int viewJ = 2131296616;
    
    public static final int viewJ0 = 2131296930;
    
    public static final int viewK = 2131296617;
    
    public static final int viewK0 = 2131296931;
    
    public static final int viewL = 2131296618;
    
    public static final int viewL0 = 2131296932;
    
    public static final int viewM = 2131296619;
    
    public static final int viewM0 = 2131296933;
    
    public static final int viewN = 2131296620;
    
    public static final int viewN0 = 2131296934;
    
    public static final int viewO = 2131296621;
    
    public static final int viewO0 = 2131296935;
    
    public static final int viewP = 2131296622;
    
    public static final int viewP0 = 2131296936;
    
    public static final int viewQ = 2131296623;
    
    public static final int viewQ0 = 2131296937;
    
    public static final int viewR = 2131296624;
    
    /**
     * Values do not follow name order: viewR0 is larger than viewS0, so a constant cannot be
     * derived from a neighbour by adding or subtracting.
     */
    public static final int viewR0 = 2131296939;
    
    public static final int viewS = 2131296625;
    
    public static final int viewS0 = 2131296938;
    
    public static final int viewT = 2131296626;
    
    public static final int viewT0 = 2131296940;
    
    public static final int viewU = 2131296627;
    
    public static final int viewU0 = 2131296955;
    
    public static final int viewV = 2131296628;
    
    public static final int viewV0 = 2131296956;
    
    public static final int viewW = 2131296629;
    
    public static final int viewW0 = 2131296957;
    
    public static final int viewX = 2131296630;
    
    public static final int viewX0 = 2131296958;
    
    public static final int viewY = 2131296631;
    
    public static final int viewY0 = 2131296959;
    
    public static final int viewZ = 2131296632;
    
    public static final int viewZ0 = 2131296960;
    
    /**
     * viewLa holds a smaller value than viewA, so this group does not continue numerically after
     * viewZ.
     */
    public static final int viewLa = 2131296327;
    
    public static final int viewLa0 = 2131296633;
    
    public static final int viewLa1 = 2131296961;
    
    public static final int viewLb = 2131296328;
    
    public static final int viewLb0 = 2131296634;
    
    public static final int viewLb1 = 2131296962;
    
    public static final int viewLc = 2131296329;
    
    public static final int viewLc0 = 2131296635;
    
    public static final int viewLc1 = 2131296963;
    
    public static final int viewLd = 2131296330;
    
    public static final int viewLd0 = 2131296636;
    
    public static final int viewLd1 = 2131296964;
    
    public static final int viewLe = 2131296540;
    
    public static final int viewLe0 = 2131296637;
    
    public static final int viewLe1 = 2131296965;
    
    public static final int viewLf = 2131296541;
    
    public static final int viewLf0 = 2131296638;
    
    public static final int viewLf1 = 2131296966;
    
    public static final int viewLg = 2131296550;
    
    public static final int viewLg0 = 2131296639;
    
    public static final int viewLg1 = 2131296967;
    
    public static final int viewLh = 2131296579;
    
    public static final int viewLh0 = 2131296640;
    
    public static final int viewLh1 = 2131297022;
    
    /**
     * Not every name has the same number of siblings: viewLa runs to viewLa1, viewLi only to
     * viewLi0.
     */
    public static final int viewLi = 2131296580;
    
    public static final int viewLi0 = 2131296641;
    
    public static final int viewLj = 2131296581;
    
    public static final int viewLj0 = 2131296642;
    
    public static final int viewLk = 2131296582;
    
    public static final int viewLk0 = 2131296643;
    
    public static final int viewLl = 2131296583;
    
    public static final int viewLl0 = 2131296644;
    
    public static final int viewLm = 2131296584;
    
    public static final int viewLm0 = 2131296645;
    
    public static final int viewLn = 2131296585;
    
    public static final int viewLn0 = 2131296646;
    
    /**
     * Order breaks here as well: viewLo is one larger than viewLp.
     */
    public static final int viewLo = 2131296587;
    
    public static final int viewLo0 = 2131296647;
    
    public static final int viewLp = 2131296586;
    
    public static final int viewLp0 = 2131296648;
    
    public static final int viewLq = 2131296589;
    
    public static final int viewLq0 = 2131296649;
    
    public static final int viewLr = 2131296602;
    
    public static final int viewLr0 = 2131296650;
    
    public static final int viewLs = 2131296598;
    
    public static final int viewLs0 = 2131296683;
    
    public static final int viewLt = 2131296603;
    
    public static final int viewLt0 = 2131296684;
    
    public static final int viewLu = 2131296604;
    
    public static final int viewLu0 = 2131296692;
    
    public static final int viewLv = 2131296605;
    
    public static final int viewLv0 = 2131296693;
    
    public static final int viewLw = 2131296606;
    
    public static final int viewLw0 = 2131296694;
    
    public static final int viewLx = 2131296607;
    
    public static final int viewLx0 = 2131296702;
    
    public static final int viewLy = 2131296608;
    
    public static final int viewLy0 = 2131296919;
    
    public static final int viewLz = 2131296599;
    
    public static final int viewLz0 = 2131296920;
}
