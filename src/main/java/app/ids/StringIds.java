/*
 * Holds named int constants, one value per name. Each is initialised with a literal, so it is a
 * compile-time constant: the compiler copies the number into every class that reads it, a new
 * value takes effect only after those classes are recompiled, and each constant can serve as a
 * switch case label. No two constants here share a value, so all of them can sit in one switch
 * without duplicate labels. Values run from 2131820579 to 2131821579 and do not follow declaration
 * order, so a value cannot be inferred from its neighbours.
 */
package app.ids;

public final class StringIds {

    /**
     * alternateNegative, alternatePositive and alternatePromptMessage are three unrelated values
     * (2131820996, 2131821137, 2131821489), and none of them equals promptMessage further down
     * (2131821543).
     */
    public static final int alternateNegative = 2131820996;
    
    public static final int alternatePositive = 2131821137;
    
    public static final int alternatePromptMessage = 2131821489;
    
    public static final int appName = 2131821576;
    
    public static final int appendQuantityTitle = 2131820997;
    
    public static final int ascendingButton = 2131821138;
    
    public static final int back_exit_hint = 2131821490;
    
    public static final int backupFailed = 2131821577;
    
    /**
     * No arithmetic step leads from one bluetoothError constant to the next: DataSource is
     * 2131820998 and NotFound 2131820999, but Disabled is 2131821139 and NotConfigured 2131821578.
     */
    public static final int bluetoothErrorDataSource = 2131820998;
    
    public static final int bluetoothErrorDisabled = 2131821139;
    
    public static final int bluetoothErrorGeneric = 2131821491;
    
    public static final int bluetoothErrorNotConfigured = 2131821578;
    
    public static final int bluetoothErrorNotFound = 2131820999;
    
    public static final int bluetoothErrorNotPaired = 2131821140;
    
    /**
     * Of the twelve button constants, buttonOk (2131821143) differs from dialogOk (2131821502),
     * and buttonClear (2131821579) differs from clear (2131821519), so picking the wrong name of a
     * similar pair passes a different number.
     */
    public static final int buttonCancel = 2131821492;
    
    public static final int buttonClear = 2131821579;
    
    public static final int buttonConfigure = 2131821000;
    
    public static final int buttonConfirm = 2131821141;
    
    public static final int buttonExport = 2131821493;
    
    public static final int buttonImport = 2131821002;
    
    public static final int buttonLeave = 2131821142;
    
    public static final int buttonNext = 2131821494;
    
    public static final int buttonNo = 2131821003;
    
    public static final int buttonOk = 2131821143;
    
    public static final int buttonProceed = 2131821495;
    
    public static final int buttonYes = 2131821004;
    
    public static final int cannotCreateFolder = 2131821144;
    
    public static final int clear = 2131821519;
    
    public static final int colorPickerTitle = 2131821005;
    
    public static final int confirmClearMessage = 2131821145;
    
    /**
     * confirmMessage, confirmClearMessage and confirmIdMessage each carry their own value, and
     * confirmTitle (2131821147) is not adjacent to any of them.
     */
    public static final int confirmIdMessage = 2131821520;
    
    public static final int confirmMessage = 2131821006;
    
    public static final int confirmTitle = 2131821147;
    
    /**
     * The three count message constants (Default, Empty, NonEmpty) hold 2131821521, 2131821007 and
     * 2131821148, so one cannot be reached from another by an offset.
     */
    public static final int countMessageDefault = 2131821521;
    
    public static final int countMessageEmpty = 2131821007;
    
    public static final int countMessageNonEmpty = 2131821148;
    
    /**
     * created is one of nine Name/Description pairs here (created, description, key, modified,
     * note, origin, quantity, tags, totalQuantity); in no pair are the two values adjacent, e.g.
     * createdName 2131821008 and createdDescription 2131821496.
     */
    public static final int createdDescription = 2131821496;
    
    public static final int createdName = 2131821008;
    
    public static final int currencyTitle = 2131821149;
    
    /**
     * The four customSettings constants use the same suffixes as the limit constants in
     * AnimatorIds, but the two groups have unrelated values, so one cannot be computed from the
     * other.
     */
    public static final int customSettingsBusiness = 2131821497;
    
    public static final int customSettingsDefault = 2131821009;
    
    public static final int customSettingsPersonal = 2131821150;
    
    public static final int customSettingsTest = 2131821498;
    
    public static final int defaultDocumentId = 2131821010;
    
    public static final int defaultSheetName = 2131821151;
    
    public static final int deleteMessage = 2131821499;
    
    public static final int descendingButton = 2131821011;
    
    public static final int descriptionDescription = 2131821162;
    
    public static final int descriptionName = 2131821501;
    
    public static final int deviceConfigMissingMessage = 2131821012;
    
    public static final int deviceConfigMissingTitle = 2131821152;
    
    public static final int dialogOk = 2131821502;
    
    /**
     * discard_message (2131821023) and templateDiscardMessage (2131821325) are separate values;
     * names with underscores must be referenced exactly as declared.
     */
    public static final int discard_message = 2131821023;
    
    public static final int drawer_close = 2131821153;
    
    public static final int drawer_open = 2131821503;
    
    public static final int editQuantityTitle = 2131821024;
    
    /**
     * emptyFilteredList, emptyList and itemsListEmpty are three distinct values: 2131821154,
     * 2131821504 and 2131820618.
     */
    public static final int emptyFilteredList = 2131821154;
    
    public static final int emptyList = 2131821504;
    
    /**
     * Names that differ by one word hold unrelated values: errorInvalidValue is 2131821505 while
     * errorInvalidValues is 2131821026, and errorRequired is 2131821039 while errorRequiredField
     * is 2131821157.
     */
    public static final int errorDuplicateKey = 2131821025;
    
    public static final int errorInvalidNumber = 2131821155;
    
    public static final int errorInvalidValue = 2131821505;
    
    public static final int errorInvalidValues = 2131821026;
    
    public static final int errorMinMax = 2131821156;
    
    public static final int errorNotUnique = 2131821506;
    
    public static final int errorRequired = 2131821039;
    
    public static final int errorRequiredField = 2131821157;
    
    public static final int error_saving = 2131821522;
    
    /**
     * The export group holds four option and hint pairs (FastMode, First, Second, Third) plus
     * exportTitle; the import group below mirrors it name for name with different values, e.g.
     * exportFastMode 2131821040 against importFastMode 2131821531.
     */
    public static final int exportFastMode = 2131821040;
    
    public static final int exportFastModeHint = 2131821158;
    
    public static final int exportFirstOption = 2131821523;
    
    public static final int exportFirstOptionHint = 2131821041;
    
    public static final int exportSecondOption = 2131821159;
    
    public static final int exportSecondOptionHint = 2131821508;
    
    public static final int exportThirdOption = 2131821042;
    
    public static final int exportThirdOptionHint = 2131821265;
    
    public static final int exportTitle = 2131821510;
    
    public static final int fileExists = 2131821043;
    
    public static final int fileNotFound = 2131821266;
    
    public static final int formIncomplete = 2131821529;
    
    public static final int googleFieldsRequired = 2131821061;
    
    public static final int imageNotAvailable = 2131821267;
    
    public static final int importFastMode = 2131821531;
    
    /**
     * importFastModeHint holds the smallest value in the class, 2131820579; with
     * importSecondOptionHint (2131820580) and itemCountFormat (2131820581) it starts a run of
     * three consecutive values.
     */
    public static final int importFastModeHint = 2131820579;
    
    public static final int importFirstOption = 2131821065;
    
    public static final int importFirstOptionHint = 2131821268;
    
    public static final int importSecondOption = 2131821532;
    
    public static final int importSecondOptionHint = 2131820580;
    
    public static final int importThirdOption = 2131821066;
    
    public static final int importThirdOptionHint = 2131821274;
    
    public static final int importTitle = 2131821533;
    
    public static final int itemCountFormat = 2131820581;
    
    public static final int itemLabelFormat = 2131821072;
    
    /**
     * The itemList constants form groups for Quantity, Sort, Summary and Title, each with a
     * DialogTitle, a Label and at least one Summary; Sort also has a Header, as does Display,
     * which has nothing else.
     */
    public static final int itemListDisplayHeader = 2131821269;
    
    public static final int itemListQuantityDialogTitle = 2131821534;
    
    public static final int itemListQuantityLabel = 2131820595;
    
    public static final int itemListQuantitySummary = 2131821073;
    
    public static final int itemListSortDialogTitle = 2131821270;
    
    public static final int itemListSortHeader = 2131821535;
    
    public static final int itemListSortLabel = 2131820598;
    
    /**
     * The three sort summaries, Ascending, Descending and None, hold 2131821074, 2131821271 and
     * 2131821536.
     */
    public static final int itemListSortSummaryAscending = 2131821074;
    
    public static final int itemListSortSummaryDescending = 2131821271;
    
    public static final int itemListSortSummaryNone = 2131821536;
    
    public static final int itemListSummaryDialogTitle = 2131820599;
    
    public static final int itemListSummaryLabel = 2131821075;
    
    public static final int itemListSummarySummary = 2131821272;
    
    public static final int itemListTitleDialogTitle = 2131821537;
    
    public static final int itemListTitleLabel = 2131820600;
    
    public static final int itemListTitleSummary = 2131821076;
    
    public static final int itemsChooseTitle = 2131821273;
    
    public static final int itemsDialogNeutral = 2131821538;
    
    public static final int itemsListEmpty = 2131820618;
    
    public static final int itemsSelectNeutral = 2131821077;
    
    public static final int itemsSelectPositive = 2131821275;
    
    public static final int itemsSelectTitle = 2131821539;
    
    public static final int keyDescription = 2131820619;
    
    public static final int keyName = 2131821078;
    
    public static final int labelFilterFormat = 2131821276;
    
    public static final int lastModifiedFormat = 2131821540;
    
    public static final int modifiedDescription = 2131820620;
    
    public static final int modifiedName = 2131821079;
    
    public static final int moreInfoUrl = 2131821277;
    
    public static final int new_item_prepared = 2131821541;
    
    /**
     * noColor (2131820621) and none (2131821080) are different values.
     */
    public static final int noColor = 2131820621;
    
    public static final int none = 2131821080;
    
    public static final int noteDescription = 2131821278;
    
    public static final int noteName = 2131821542;
    
    public static final int offlineMessage = 2131820622;
    
    public static final int originDescription = 2131821081;
    
    public static final int originName = 2131821279;
    
    public static final int promptMessage = 2131821543;
    
    /**
     * quantityAdd (2131820623) and quantityRemove (2131820767) are not neighbours, so neither can
     * be derived from the other.
     */
    public static final int quantityAdd = 2131820623;
    
    public static final int quantityDescription = 2131821082;
    
    public static final int quantityName = 2131821280;
    
    public static final int quantityPadTitle = 2131821544;
    
    public static final int quantityRemove = 2131820767;
    
    public static final int quantityRequired = 2131821083;
    
    public static final int resetMessage = 2131821322;
    
    public static final int resetTitle = 2131821545;
    
    public static final int saveFailed = 2131820769;
    
    public static final int searchHint = 2131821084;
    
    /**
     * syncConfirmExport and syncConfirmImport hold 2131821323 and 2131821546; syncDialogTitle and
     * syncNoOptionSelected are separate values again.
     */
    public static final int syncConfirmExport = 2131821323;
    
    public static final int syncConfirmImport = 2131821546;
    
    public static final int syncDialogTitle = 2131820771;
    
    public static final int syncNoOptionSelected = 2131821085;
    
    public static final int tagsDescription = 2131821324;
    
    public static final int tagsName = 2131821547;
    
    public static final int taskProgressMessage = 2131820772;
    
    public static final int taskProgressTitle = 2131821086;
    
    public static final int templateDiscardMessage = 2131821325;
    
    public static final int templateFieldsHeader = 2131821548;
    
    public static final int totalQuantityDescription = 2131820773;
    
    public static final int totalQuantityName = 2131821087;
    
    /**
     * Fourteen type constants run from typeBoolean to typeTimestamp; typeImage (2131821562) and
     * typeImageFile (2131820775) are separate values, as are typeDate (2131820774) and
     * typeDateExpiration (2131821088).
     */
    public static final int typeBoolean = 2131821282;
    
    public static final int typeColor = 2131821549;
    
    public static final int typeDate = 2131820774;
    
    public static final int typeDateExpiration = 2131821088;
    
    public static final int typeDecimal = 2131821511;
    
    public static final int typeImage = 2131821562;
    
    public static final int typeImageFile = 2131820775;
    
    public static final int typeInteger = 2131821089;
    
    public static final int typeMultipleValue = 2131821512;
    
    public static final int typePrice = 2131821566;
    
    public static final int typeQuantity = 2131820776;
    
    public static final int typeText = 2131821096;
    
    public static final int typeTime = 2131821484;
    
    public static final int typeTimestamp = 2131821567;
    
    public static final int valuesHowTo = 2131820777;
    
    public static final int valuesTitle = 2131821106;
    
    public static final int warningMessage = 2131821485;
    
    /**
     * stringLv2 through stringLz2 are seventeen constants with scattered values; stringLx,
     * stringLy and stringLz hold 2131820993 to 2131820995, directly below alternateNegative at
     * 2131820996.
     */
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
    
    /**
     * stringLx2, stringLy2 and stringLz2 (2131821573 to 2131821575) are followed by appName,
     * backupFailed, bluetoothErrorNotConfigured and buttonClear, an unbroken run up to the class
     * maximum of 2131821579.
     */
    public static final int stringLz2 = 2131821575;
}
