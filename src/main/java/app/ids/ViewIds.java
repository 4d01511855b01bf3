/*
 * Holds int constants, each initialised with a literal and so copied by the compiler into the
 * classes that read it. No two share a value, so all of them can be case labels in one switch.
 * Values span 2131296327 (itemKey) to 2131297022 (menu_labels), and menu_labels alone lies above
 * 2131296967, the next highest. Names do not follow value order: fieldRowFirstAction is 2131296939
 * while fieldRowSecondAction is 2131296938.
 */
package app.ids;

public final class ViewIds {

    /**
     * account (2131296600) lies in an unbroken run of values from secondary_pane at 2131296598 to
     * secondOptionLabel at 2131296650.
     */
    public static final int account = 2131296600;
    
    /**
     * addItemButton (2131296921) lies in a second unbroken run, from toolboxText at 2131296919 to
     * fieldType at 2131296940.
     */
    public static final int addItemButton = 2131296921;
    
    public static final int backButton = 2131296601;
    
    public static final int buttonBar = 2131296922;
    
    public static final int clearButton = 2131296609;
    
    public static final int countText = 2131296923;
    
    public static final int csvPath = 2131296610;
    
    public static final int detailContainer = 2131296924;
    
    public static final int detailEditButton = 2131296611;
    
    public static final int detailEditView = 2131296925;
    
    public static final int detailReadOnlyButton = 2131296612;
    
    public static final int detailReadOnlyView = 2131296926;
    
    public static final int detailSaveButton = 2131296613;
    
    public static final int detailValidateButton = 2131296927;
    
    public static final int documentId = 2131296614;
    
    public static final int drawer_layout = 2131296928;
    
    public static final int drawer_list = 2131296615;
    
    public static final int emptyText = 2131296929;
    
    /**
     * fastModeBox (2131296616) and fastModeLabel (2131296930) lie in different runs, so the label
     * cannot be found from the box by an offset.
     */
    public static final int fastModeBox = 2131296616;
    
    public static final int fastModeLabel = 2131296930;
    
    public static final int fieldColor = 2131296617;
    
    public static final int fieldContentPanel = 2131296931;
    
    public static final int fieldDefaultValue = 2131296618;
    
    public static final int fieldDefaultValueUpdateable = 2131296932;
    
    public static final int fieldDescription = 2131296619;
    
    public static final int fieldMaxValue = 2131296933;
    
    public static final int fieldMenuDelete = 2131296620;
    
    public static final int fieldMenuEdit = 2131296934;
    
    public static final int fieldMenuMoveDown = 2131296621;
    
    public static final int fieldMenuMoveUp = 2131296935;
    
    public static final int fieldMinValue = 2131296622;
    
    public static final int fieldName = 2131296936;
    
    public static final int fieldReadOnly = 2131296623;
    
    public static final int fieldRequired = 2131296937;
    
    public static final int fieldRowDescription = 2131296624;
    
    public static final int fieldRowFirstAction = 2131296939;
    
    public static final int fieldRowName = 2131296625;
    
    public static final int fieldRowSecondAction = 2131296938;
    
    public static final int fieldSynchroName = 2131296626;
    
    public static final int fieldType = 2131296940;
    
    public static final int fieldValues = 2131296627;
    
    /**
     * fieldValuesPanel begins a third run, 2131296955 to 2131296967, which ends at
     * menuRenameLabel.
     */
    public static final int fieldValuesPanel = 2131296955;
    
    public static final int fieldsAddButton = 2131296628;
    
    public static final int fieldsList = 2131296956;
    
    public static final int fieldsMenuButton = 2131296629;
    
    public static final int fieldsOptionsItem = 2131296957;
    
    public static final int filterButton = 2131296630;
    
    /**
     * The Box and Label constants of each option are far apart: firstOptionBox is 2131296958 and
     * firstOptionLabel 2131296631, while secondOptionBox is 2131296602 and secondOptionLabel
     * 2131296650.
     */
    public static final int firstOptionBox = 2131296958;
    
    public static final int firstOptionLabel = 2131296631;
    
    public static final int image = 2131296959;
    
    public static final int imageMessage = 2131296632;
    
    public static final int itemDescription = 2131296960;
    
    /**
     * itemKey, itemTitle, itemsList and labelsList hold the four lowest values, 2131296327 to
     * 2131296330, consecutively.
     */
    public static final int itemKey = 2131296327;
    
    public static final int itemSelectedField = 2131296633;
    
    public static final int itemSubtitle = 2131296961;
    
    public static final int itemTitle = 2131296328;
    
    public static final int itemTotalQuantity = 2131296634;
    
    public static final int item_detail_fragment = 2131296962;
    
    public static final int itemsList = 2131296329;
    
    public static final int items_list_fragment = 2131296635;
    
    public static final int labelsEmptyText = 2131296963;
    
    public static final int labelsList = 2131296330;
    
    public static final int lastModified = 2131296636;
    
    public static final int menuAddLabel = 2131296964;
    
    /**
     * menuCheck (2131296540) and menuDeleteItem (2131296541) are adjacent, but menuOpenItem jumps
     * to 2131296550.
     */
    public static final int menuCheck = 2131296540;
    
    public static final int menuClearQuantity = 2131296637;
    
    public static final int menuDecrement = 2131296965;
    
    public static final int menuDeleteItem = 2131296541;
    
    public static final int menuDeleteLabel = 2131296638;
    
    public static final int menuIncrement = 2131296966;
    
    public static final int menuOpenItem = 2131296550;
    
    public static final int menuPreferences = 2131296639;
    
    public static final int menuRenameLabel = 2131296967;
    
    /**
     * menuResetQuantity (2131296579) starts a run up to radioFormatGoogle at 2131296587; no
     * constant here holds 2131296588.
     */
    public static final int menuResetQuantity = 2131296579;
    
    public static final int menuToggleAdvanced = 2131296640;
    
    /**
     * menu_preferences (2131296580) and menuPreferences (2131296639) are separate constants that
     * differ only by the underscore and the letter case.
     */
    public static final int menu_labels = 2131297022;
    
    public static final int menu_preferences = 2131296580;
    
    public static final int menu_synchronize = 2131296641;
    
    public static final int menu_template_fields = 2131296581;
    
    public static final int minusButton = 2131296642;
    
    public static final int nextButton = 2131296582;
    
    public static final int numberInput = 2131296643;
    
    public static final int pageFlipper = 2131296583;
    
    public static final int pickButton = 2131296644;
    
    public static final int plusButton = 2131296584;
    
    public static final int quantityValue = 2131296645;
    
    /**
     * radioExport, radioImport and radioFormatGoogle hold 2131296585 to 2131296587, while
     * radioFormatCsv and radioFormatXml hold 2131296646 and 2131296647.
     */
    public static final int radioExport = 2131296585;
    
    public static final int radioFormatCsv = 2131296646;
    
    public static final int radioFormatGoogle = 2131296587;
    
    public static final int radioFormatXml = 2131296647;
    
    public static final int radioImport = 2131296586;
    
    public static final int scrollView = 2131296648;
    
    public static final int searchButton = 2131296589;
    
    public static final int searchContainer = 2131296649;
    
    public static final int secondOptionBox = 2131296602;
    
    public static final int secondOptionLabel = 2131296650;
    
    public static final int secondary_pane = 2131296598;
    
    /**
     * selectionText and sheetName (2131296683, 2131296684), templateFieldDetailPane through
     * thirdOptionLabel (2131296692 to 2131296694) and toolboxExtraView (2131296702) sit between
     * the first two long runs.
     */
    public static final int selectionText = 2131296683;
    
    public static final int separator = 2131296603;
    
    public static final int sheetName = 2131296684;
    
    public static final int templateFieldDetailFragment = 2131296604;
    
    public static final int templateFieldDetailPane = 2131296692;
    
    public static final int templateFieldsListFragment = 2131296605;
    
    public static final int templateForm = 2131296693;
    
    public static final int thirdOptionBox = 2131296606;
    
    public static final int thirdOptionLabel = 2131296694;
    
    public static final int toolboxButton = 2131296607;
    
    public static final int toolboxExtraView = 2131296702;
    
    public static final int toolboxStatusButton = 2131296608;
    
    public static final int toolboxText = 2131296919;
    
    public static final int wizardTitle = 2131296599;
    
    public static final int xmlPath = 2131296920;
}
