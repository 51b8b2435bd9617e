/*
 * Defines layout sizes and positions as static integers, each computed once from one of two scale
 * factors, scale and altScale, plus fixed offsets and the literals 240, 284, 292 and 320. Fields
 * initialize in textual order during class initialization, so each derived value may only read
 * fields declared above it. Later assignments to the non-final factors or to headerBase,
 * sliderLength and panelBase do not recompute anything already set. Every (int) cast truncates
 * toward zero, so results can land one below the exact product, and the outcome depends on whether
 * each term or the whole sum is cast.
 */
package unnamed;

/**
 * Has only static fields and no methods; reading any field triggers class initialization, which
 * evaluates every initializer below in order.
 */
public class LayoutMetrics {
    /**
     * Multiplier for the fields that follow until altScale; because it is not final, the fields
     * built from it are not compile-time constants and are evaluated at class initialization.
     */
    public static double scale = 0.681818;
    /**
     * Example: 260 * 0.681818 = 177.27268, truncated to 177, plus 13 gives 190.
     */
    public static final int maxWidth = (int)(260 * scale) + 13;
    public static final int listHeight = (int)(190 * scale) + 10;
    public static final int bodyHeight = (int)(285 * scale);
    public static final int frameWidth = (int)(315 * scale);
    public static final int frameHeight = (int)(285 * scale);
    public static final int iconSize = (int)(18 * scale);
    public static final int iconSmall = (int)(13 * scale);
    public static final int rowHeight = (int)(45 * scale);
    /**
     * rowHeight is (int)(30.68181) = 30, so this is 240 - 60 = 180; several widths below follow
     * the same pattern of 240 minus twice an inset.
     */
    public static final int innerWidth = 240 - rowHeight * 2;
    public static final int padding = (int)(10 * scale);
    public static final int contentWidth = 240 - padding * 2;
    public static final int margin = padding + 8;
    /**
     * Uses integer division: contentWidth 228 plus (int)(9.545452) = 9 gives 237, and 237 / 5 = 47
     * with the remainder 2 dropped.
     */
    public static final int cellWidth = (contentWidth + (int)(14 * scale)) / 5;
    public static final int buttonSize = (int)(14 * scale);
    public static final int gapSmall = (int)(5 * scale);
    /**
     * Holds the same value as gapSmall (3) but is a separate field, so changing one formula leaves
     * the other as is.
     */
    public static final int gapTiny = (int)(5 * scale);
    public static final int labelHeight = (int)(33 * scale);
    public static final int headerHeight = (int)(35 * scale);
    /**
     * headerHeight is 23 and (int)(34 * scale) is (int)(23.18181) = 23, so this is 46.
     */
    public static final int bodyTop = headerHeight + (int)(34 * scale);
    public static final int titleWidth = (int)(240 * scale) + 15;
    public static final int topBarHeight = (int)(26 * scale);
    /**
     * Trace: topBarHeight 17 doubled is 34 and (int)(28.636356) is 28, so 240 - 34 - 28 - 4 + 15 =
     * 189.
     */
    public static final int bottomY = 240 - topBarHeight * 2 - (int)(42 * scale) - 4 + 15;
    public static final int bodyWidth = 240 - topBarHeight * 2;
    public static final int arrowSize = (int)(14 * scale);
    /**
     * Truncation toward zero on a negative product: (int)(-4.772726) is -4, not -5, so the result
     * is 8.
     */
    public static final int offsetY = (int)(-7 * scale) + 12;
    public static final int tileHeight = (int)(35 * scale) + 2;
    public static final int lineWidth = (int)(4 * scale);
    public static final int dotSize = (int)(5 * scale);
    public static final int dotGap = (int)(5 * scale);
    /**
     * The whole expression is cast at once: 240 - 28 - 0.681818 = 211.318182, which becomes 211;
     * without the 1 * scale term the result would be 212.
     */
    public static final int innerSpan = (int)(240 - margin * 2 - 1 * scale);
    public static final int smallPad = (int)(10 * scale);
    /**
     * Reads innerSpan, which is already truncated to 211, then (int)(211 - 5.454544) = 205.
     */
    public static final int inset = (int)(innerSpan - 8 * scale);
    public static final int buttonWidth = (int)(40 * scale);
    public static final int buttonHeight = (int)(32 * scale);
    public static final int iconLarge = (int)(16 * scale);
    /**
     * Second multiplier, declared here so that it is set before the first field that reads it;
     * fields after this point mix it with scale. Because 13 * 0.76923 = 9.99999, a product with
     * any multiple of 13 falls just short of a whole number and truncates one lower, as 26 giving
     * 19 and 65 giving 49 show below.
     */
    public static double altScale = 0.76923;
    public static final int fontHeight = (int)(31 * altScale);
    public static final int rowUnit = (int)(40 * altScale);
    /**
     * 23 + (int)(39.23073) = 62; baseY anchors many offsets further down, so changing it shifts
     * midY, footerY, trackEnd, pageTop and the slotLeft fields.
     */
    public static final int baseY = fontHeight + (int)(51 * altScale);
    public static final int midY = baseY + rowUnit + 1;
    /**
     * midY is 62 + 30 + 1 = 93, so this yields 284 - 93 - 1 = 190.
     */
    public static final int footerY = 284 - midY - 1;
    public static final int sepGap = (int)(5 * altScale);
    public static final int cellHeightSmall = (int)(30 * altScale);
    public static final int cellHeightLarge = (int)(56 * altScale);
    public static final int cellHeightMid = (int)(49 * altScale);
    public static final int screenHeightAlt = (int)(349 * altScale);
    public static final int listItemHeight = (int)(65 * altScale);
    /**
     * Not final, unlike its neighbours. Its value 70 is read at initialization by sectionTop,
     * gaugeTop, cursorBase, sideTop, rightTop and others, and reassigning it later does not update
     * them.
     */
    public static int headerBase = baseY + 8;
    /**
     * Also not final; sideInner reads its value 173 once at initialization.
     */
    public static int sliderLength = (int)(225 * altScale);
    public static final int miniSize = (int)(20 * altScale);
    /**
     * 26 * 0.76923 is 19.99998, which truncates to 19, so sectionTop is 89 rather than 90;
     * sectionTopB through sectionTopH add their own offsets to this value.
     */
    public static final int sectionTop = headerBase + (int)(26 * altScale);
    public static final int sectionTopB = sectionTop + (int)(34 * altScale);
    public static final int sectionTopC = sectionTop + (int)(97 * altScale);
    public static final int sectionTopD = sectionTop + (int)(170 * altScale);
    public static final int sectionTopE = sectionTop + (int)(30 * altScale);
    public static final int sectionTopF = sectionTop + (int)(90 * altScale);
    public static final int sectionTopG = sectionTop + (int)(150 * altScale);
    public static final int sectionTopH = sectionTop + (int)(210 * altScale);
    public static final int columnWidthA = (int)(50 * altScale);
    public static final int columnWidthB = (int)(22 * altScale);
    public static final int columnTopA = fontHeight + (int)(11 * altScale);
    public static final int columnSizeA = (int)(22 * altScale);
    public static final int columnSizeB = (int)(20 * altScale);
    public static final int panelHeightAlt = (int)(61 * altScale);
    /**
     * Mixes factors: (int)(61 * altScale) = 46 minus (int)(8 * scale) = 5 gives 41.
     */
    public static final int panelInnerHeight = panelHeightAlt - (int)(8 * scale);
    public static final int dividerSize = (int)(5 * altScale);
    public static final int dividerGap = (int)(5 * altScale);
    public static final int scrollLength = (int)(217 * altScale);
    public static final int thumbSize = (int)(19 * altScale);
    public static final int cursorLineEnd = (int)(18 * altScale);
    public static final int trackSize = (int)(20 * altScale);
    /**
     * Trace: 62 + 3 + 15 + (int)(5.38461) = 85.
     */
    public static final int trackEnd = baseY + dividerSize + trackSize + (int)(7 * altScale);
    public static final int gaugeLength = (int)(95 * altScale);
    public static final int gaugeTop = headerBase + (int)(90 * altScale);
    public static final int strokeSmall = (int)(4 * altScale);
    public static final int barLength = (int)(78 * altScale);
    public static final int barWidth = (int)(30 * altScale);
    public static final int barTop = sectionTop + (int)(173 * altScale);
    public static final int barEnd = (int)(194 * altScale) + 2;
    public static final int tickSize = (int)(3 * altScale);
    public static final int dividerPos = baseY + dividerSize;
    public static final int iconTop = (int)(baseY + 12 * scale);
    public static final int shadowSize = (int)(10 * altScale);
    public static final int footerTop = panelHeightAlt + (int)(10 * scale);
    public static final int hintHeight = (int)(20 * altScale);
    public static final int pageLength = (int)(240 * altScale);
    /**
     * The sum is cast once: 62 + 23.84613 = 85.84613 becomes 85, plus 4 gives 89.
     */
    public static final int pageTop = (int)(baseY + 31 * altScale) + 4;
    public static final int pageWidth = (int)(150 * altScale);
    public static final int spacerSmall = (int)(10 * altScale);
    public static final int spacerLarge = (int)(28 * altScale);
    /**
     * spacerLarge 21 and spacerSmall 7 are already whole, so (int)(62 + 21 + 7 + 23.84613) = 113,
     * plus 4 gives 117.
     */
    public static final int pageBottom = (int)(baseY + spacerLarge + spacerSmall + 31 * altScale) + 4;
    public static final int menuWidth = (int)(100 * altScale);
    public static final int menuHeight = (int)(164 * altScale);
    public static final int menuTop = (int)(226 * altScale);
    public static final int menuBottom = (int)(290 * altScale);
    public static final int menuEnd = (int)(315 * altScale);
    public static final int menuGap = (int)(8 * altScale);
    /**
     * Uses 292 rather than 240: (int)(292 - 42 - 15.38460) = (int)(234.6154) = 234.
     */
    public static final int menuSpan = (int)(292 - spacerLarge * 2 - 20 * altScale);
    public static final int labelGap = (int)(27 * altScale);
    public static final int labelOffset = (int)(4 * altScale) - 2;
    public static final int labelInset = (int)(6 * altScale);
    public static final int labelShift = (int)(30 * altScale) - 5;
    public static final int valueLeft = baseY + dividerSize + (int)(1 * altScale);
    public static final int valueGap = (int)(5 * altScale);
    public static final int valueSize = (int)(20 * altScale);
    public static final int valueWidth = (int)(147 * altScale);
    public static final int valueHeight = (int)(215 * altScale);
    public static final int detailWidth = (int)(105 * altScale);
    public static final int detailHeight = (int)(120 * altScale);
    public static final int detailTop = (int)(190 * altScale);
    public static final int detailGap = (int)(55 * altScale);
    /**
     * pageLength is (int)(184.6152) = 184, so 284 - 184 - 8 = 92.
     */
    public static final int commandTop = 284 - pageLength - 8;
    public static final int commandGap = (int)(5 * altScale);
    public static final int commandWidth = (int)(86 * altScale) + 1;
    public static final int commandHeight = (int)(23 * altScale);
    public static final int commandBase = (int)(baseY + 23 * altScale);
    public static final int toolbarWidth = (int)(215 * altScale);
    public static final int toolbarLength = (int)(295 * altScale);
    public static final int toolbarHeight = (int)(64 * altScale);
    public static final int toolbarTop = (int)(192 * altScale);
    public static final int toolbarRow = (int)(28 * altScale) + 4;
    public static final int iconGap = (int)(9 * altScale);
    public static final int iconInset = (int)(22 * altScale);
    public static final int contentLength = (int)(235 * altScale);
    public static final int contentTop = (int)(baseY + 12 * altScale);
    public static final int contentHeight = (int)(130 * altScale);
    public static final int contentSpan = (int)(263 * altScale);
    public static final int contentBreak = (int)(72 * altScale);
    public static final int cursorSize = (int)(30 * altScale);
    public static final int cursorTop = (int)(cursorSize + 6 * altScale);
    public static final int cursorRange = (int)(180 * altScale);
    public static final int cursorBase = (int)(headerBase + 30 * altScale);
    public static final int focusSize = (int)(18 * scale);
    public static final int focusOffset = (int)(-2 * altScale) + 2;
    public static final int focusGap = (int)(40 * altScale);
    public static final int focusTop = (int)(padding + 17 * scale);
    public static final int borderSize = (int)(10 * scale);
    public static final int borderWidth = (int)(67 * scale);
    /**
     * Not final. Its value 22 is read at initialization by sideBase, rightBase, slotBase and
     * rightEdge, which each add 8 or more, so those fields do not follow later changes to it.
     */
    public static int panelBase = margin + 8;
    public static final int panelSpan = 240 - headerHeight * 2;
    public static final int panelInner = 240 - topBarHeight * 2;
    public static final int badgeSize = (int)(60 * scale);
    public static final int badgeWidth = (int)(53 * scale);
    public static final int footerSpan = baseY + spacerLarge + spacerSmall;
    public static final int footerLength = (int)(292 - columnWidthB - 1 * altScale);
    public static final int footerInner = 292 - spacerLarge * 2 - spacerSmall;
    public static final int footerWidth = 292 - spacerLarge - spacerSmall;
    public static final int popupHeight = (int)(280 * altScale);
    /**
     * spacerSmall / 2 is integer division, 7 / 2 = 3, so the result is 284 - 3 - 215 = 66.
     */
    public static final int popupTop = 284 - spacerSmall / 2 - popupHeight;
    public static final int popupWidth = (int)(100 * altScale);
    public static final int popupSpan = (int)(180 * altScale);
    public static final int boxInset = (int)(42 * scale);
    /**
     * boxInset is (int)(28.636356) = 28, leaving 240 - 56 = 184.
     */
    public static final int boxSpan = 240 - boxInset * 2;
    public static final int boxSize = (int)(272 * scale);
    public static final int boxHeightAlt = (int)(55 * altScale);
    public static final int boxGap = (int)(28 * scale);
    public static final int boxTop = bodyHeight + boxGap;
    /**
     * Adds two altScale values that are already truncated: 37 + 3 = 40.
     */
    public static final int boxBottom = cellHeightMid + strokeSmall;
    /**
     * 43 + 42 * 4 = 211; the multiplication applies to the truncated 42, so the dropped fraction
     * is not multiplied.
     */
    public static final int boxEnd = cellHeightLarge + boxHeightAlt * 4;
    public static final int boxEdge = (int)(8 * scale);
    public static final int scrollRange = (int)(368 * altScale);
    public static final int scrollTop = (int)(320 - 30 * altScale);
    public static final int scrollHeight = (int)(100 * altScale);
    public static final int scrollBottom = (int)(170 * altScale);
    public static final int scrollStep = (int)(6 * altScale);
    public static final int knobSize = (int)(34 * altScale);
    /**
     * dotSize comes from scale, not altScale: 26 + 2 * 3 = 32.
     */
    public static final int knobSpan = knobSize + 2 * dotSize;
    public static final int knobInset = (int)(8 * altScale);
    public static final int sideBase = panelBase + 8;
    public static final int sideTop = headerBase + labelGap;
    public static final int sideSpan = 240 - 2 * sideBase;
    /**
     * Reads the non-final headerBase and sliderLength at initialization: (173 - 70) * 2 - 20 * 2 -
     * 16 = 150.
     */
    public static final int sideInner = (sliderLength - headerBase) * 2 - labelGap * 2 - 16;
    public static final int sideBottom = (int)(headerBase + 70 * altScale);
    public static final int rightBase = panelBase + 8;
    public static final int rightTop = (int)(headerBase + 60 * altScale);
    public static final int rightSpan = 240 - 2 * rightBase;
    public static final int rightBottom = (int)(170 * altScale);
    public static final int rightEdge = (int)(panelBase + 8 + 5 * scale);
    public static final int rightRange = (int)(300 * altScale);
    public static final int rightHeight = (int)(275 * altScale);
    public static final int rightGap = (int)(5 * scale);
    /**
     * (int)(160 + 69.2307) = 229; leftLength below is 284 minus this, which is 55.
     */
    public static final int rightLength = (int)(160 + 90 * altScale);
    public static final int leftGap = (int)(15 * scale);
    public static final int leftBase = margin + leftGap;
    public static final int leftSpan = 240 - 2 * leftBase;
    public static final int leftLength = 284 - rightLength;
    public static final int leftSize = (int)(200 * scale);
    public static final int leftTabHeight = (int)(21 * altScale);
    public static final int tabHeight = (int)(95 * altScale);
    public static final int tabWidth = (int)(170 * altScale);
    public static final int tabTop = (int)(baseY + 5 * altScale);
    public static final int tabRange = (int)(225 * altScale);
    public static final int tabLength = (int)(346 * altScale);
    public static final int tabSpan = (int)(150 * altScale);
    public static final int tabEnd = (int)(260 * altScale);
    public static final int tabOffset = (int)(127 * altScale);
    /**
     * popupSpan is 138, so (int)(284 - 138 - 8 - 16.92306) = (int)(121.07694) = 121.
     */
    public static final int tabBottom = (int)(284 - popupSpan - 8 - 22 * altScale);
    /**
     * rightTop 116 plus tabOffset 97 plus 26.92305 gives 239.92305, which is cast to 239.
     */
    public static final int tabInner = (int)(rightTop + tabOffset + 35 * altScale);
    public static final int tipGap = (int)(5 * altScale);
    public static final int tipSize = (int)(25 * scale);
    public static final int tipHeight = (int)(30 * altScale);
    public static final int tipInset = (int)(5 * scale);
    public static final int tipOffset = (int)(12 * scale);
    public static final int tipWidth = (int)(15 * altScale);
    public static final int tipSpan = (int)(10 * altScale);
    public static final int tipEdge = (int)(2 * altScale);
    public static final int shadowGap = (int)(7 * scale);
    public static final int shadowInset = (int)(18 * scale);
    public static final int shadowOffset = (int)(33 * scale);
    public static final int slotTopA = margin + gapTiny + (int)(15 * scale);
    public static final int slotTopB = margin + gapTiny + (int)(65 * scale);
    /**
     * slotTopA is 14 + 3 + 10 = 27, so the gap above margin is 13.
     */
    public static final int slotGap = slotTopA - margin;
    /**
     * The minus sits inside the cast, so -2.727272 truncates toward zero to -2.
     */
    public static final int slotNegative = (int)-(4 * scale);
    public static final int slotSize = (int)(19 * scale);
    public static final int slotHeight = (int)(19 * altScale);
    public static final int slotBase = panelBase + 8;
    public static final int slotMargin = margin;
    public static final int slotOrigin = baseY;
    public static final int slotLeftA = baseY + (int)(20 * altScale);
    public static final int slotLeftB = baseY + (int)(55 * altScale);
    public static final int slotLeftC = baseY + (int)(75 * altScale);
    public static final int slotLeftD = baseY + (int)(110 * altScale);
    public static final int slotLeftE = baseY + (int)(140 * altScale);
    /**
     * 228 - 2 * (14 - 6) = 212.
     */
    public static final int slotRange = contentWidth - 2 * (margin - padding);
    public static final int slotInset = (int)(10 * scale);
    public static final int slotEdge = (int)(5 * scale);
    /**
     * slotLeftE is 62 + (int)(107.6922) = 169 and slotEdge is 3, so 284 - 169 - 3 = 112.
     */
    public static final int slotRemainder = 284 - slotLeftE - slotEdge;
    public static final int slotStep = (int)(5 * scale);
    public static final int slotEnd = slotLeftD - (int)(2 * altScale);
    public static final int slotLength = (int)(72 * altScale);
    public static final int slotWidth = (int)(85 * scale);
    public static final int slotDepth = (int)(25 * scale);
    public static final int slotSpan = (int)(345 * altScale);
    public static final int slotRowA = (int)(288 * scale);
    public static final int slotRowB = (int)(257 * scale);
    public static final int slotRowGap = (int)(4 * scale);
    public static final int slotRowInset = (int)(10 * scale);
    public static final int slotRowSize = (int)(9 * scale);
    public static final int slotRowTail = (int)(12 * scale);
    public static final int slotRowLength = (int)(67 * scale);
    public static final int slotRowEdge = (int)(5 * scale);
    public static final int slotRowTop = fontHeight + focusGap + (int)(5 * altScale);
    public static final int slotRowBottom = (int)(284 - baseY - 8 * altScale);
    public static final int slotRowOffset = (int)(padding - 6 * scale);
    public static final int slotHeightAlt = (int)(40 * altScale);
    public static final int slotHeightBig = slotHeightAlt + (int)(9 * altScale);
    public static final int slotRowPad = (int)(15 * scale);
    public static final int dialogHeight = (int)(90 * altScale) + 20;
    public static final int dialogWidth = (int)(90 * altScale) + 20;
    /**
     * dialogHeight is (int)(69.2307) + 20 = 89, then (int)(89 - 23.0769) = 65; dialogLeft repeats
     * this on dialogWidth, which has the same value.
     */
    public static final int dialogTop = (int)(dialogHeight - 30 * altScale);
    public static final int dialogLeft = (int)(dialogWidth - 30 * altScale);
    public static final int dialogSpanA = (int)(138 * altScale);
    public static final int dialogSpanB = (int)(205 * altScale);
    public static final int dialogSpanC = (int)(276 * altScale);
    public static final int dialogInset = (int)(36 * scale);
    public static final int dialogInner = 240 - dialogInset * 2;
    public static final int dialogGap = (int)(38 * scale);
    public static final int dialogOffset = (int)(sectionTop + 2 * altScale);
    public static final int dialogPad = (int)(20 * scale);
    public static final int dialogRowA = (int)(60 * altScale);
    public static final int dialogRowB = (int)(80 * altScale);
    public static final int dialogBase = rightBase + (int)(25 * scale);
    public static final int dialogEnd = innerSpan + margin;
    public static final int dialogSpanD = (int)(268 * scale);
    /**
     * 211 / 5 = 42 by integer division, and (int)(1 * scale) is 0, so the cell is 42.
     */
    public static final int dialogCell = innerSpan / 5 + (int)(1 * scale);
    public static final int dialogIconGap = (int)(15 * altScale);
    /**
     * panelSpan is 240 - 46 = 194, so (int)(23 + 194 - 21 + 7.6923) = 203.
     */
    public static final int dialogFooter = (int)(headerHeight + panelSpan - spacerLarge + 10 * altScale);
    /**
     * gaugeLength 73 plus knobSize 26 gives 99.
     */
    public static final int inboxRowsTop = gaugeLength + knobSize;
    public static final int dialogStroke = (int)(6 * altScale);
    public static final int dialogMark = (int)(sectionTop + 30 * altScale);
    public static final int dialogRange = (int)(200 * altScale);
    public static final int dialogHalf = (int)(50 * scale);
    /**
     * 220 * 0.681818 = 149.99996, which truncates to 149, not 150.
     */
    public static final int accountIconOffset = (int)(220 * scale);
    /**
     * Copies headerHeight (23) at initialization, and listY copies rightTop (116) the same way.
     */
    public static final int listX = headerHeight;
    public static final int listY = rightTop;
    /**
     * 240 - 17 = 223.
     */
    public static final int rightMsgPos = 240 - topBarHeight;
    /**
     * (int)(3.84615) = 3, the same value as sepGap, valueGap and the other 5 * altScale fields.
     */
    public static final int bottomPadding = (int)(5 * altScale);
}
