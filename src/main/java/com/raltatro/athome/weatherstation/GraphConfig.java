package com.raltatro.athome.weatherstation;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.text.format.DateUtils;
import android.util.SparseArray;

import com.androidplot.ui.AnchorPosition;
import com.androidplot.ui.LayoutManager;
import com.androidplot.ui.SizeLayoutType;
import com.androidplot.ui.SizeMetrics;
import com.androidplot.ui.XLayoutStyle;
import com.androidplot.ui.YLayoutStyle;
import com.androidplot.util.PixelUtils;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.XYGraphWidget;
import com.androidplot.xy.XYPlotZoomPan;
import com.androidplot.xy.XYStepMode;

import java.text.ChoiceFormat;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.TimeZone;

/**
 * Static helpers that style an XYPlotZoomPan and set its time axis and value axis from the two
 * tables below.
 */
public class GraphConfig {
    protected static final String TAG = "GraphConfig";

    /**
     * Kept as int, so key * MILLISECONDS_IN_HOUR is computed in int before widening to long. Keys
     * above 596 hours would overflow; 336 h gives 1,209,600,000 ms, which is still in range.
     */
    private static int MILLISECONDS_IN_HOUR = 1000 * 60 * 60;

    /**
     * Key is the domain length in hours, value the grid step in hours. SparseArray keeps keys
     * sorted, so an index names the same entry in getDomain, getDomainStep and
     * setDomainGraduation. Most entries give 4 intervals (24 / 6); the two longest give 3.5.
     */
    private static SparseArray< Float > domainGraduationList = new SparseArray<Float>();
    static {
        domainGraduationList.put( 1, 0.25f );   // hours, hours
        domainGraduationList.put( 2, 0.5f );
        domainGraduationList.put( 6, 1.5f );
        domainGraduationList.put( 12, 3.0f );
        domainGraduationList.put( 24, 6.0f );
        domainGraduationList.put( 48, 12.0f );
        domainGraduationList.put( 168, 48.0f );
        domainGraduationList.put( 336, 96.0f );
    }

    private static int MAX_RANGE_GRADUATION = 2000;
    private static SparseArray< RangeGraduation > rangeGraduationList;     // <range, graduation>
    static {
        // Key is the span of the value axis, mNumber the number of subdivisions and mStep the
        // multiple the bottom snaps to. Because keys are sorted, setRangeGraduation tries the
        // narrowest span first.
        rangeGraduationList = new SparseArray<RangeGraduation>( 17 );
        // 0.1°
        rangeGraduationList.put( 6, new RangeGraduation( 4, 2 ) );
        rangeGraduationList.put( 12, new RangeGraduation( 4, 4 ) );
        // 0.5°
        rangeGraduationList.put( 15, new RangeGraduation( 4, 5 ) );
        rangeGraduationList.put( 20, new RangeGraduation( 5, 5 ) );
        // 1°
        rangeGraduationList.put( 30, new RangeGraduation( 4, 10 ) );
        rangeGraduationList.put( 45, new RangeGraduation( 4, 15 ) );
        rangeGraduationList.put( 60, new RangeGraduation( 4, 20 ) );
        rangeGraduationList.put( 100, new RangeGraduation( 5, 25 ) );
        // 10° (0.1mbar)
        rangeGraduationList.put( 120, new RangeGraduation( 4, 40 ) );
        rangeGraduationList.put( 150, new RangeGraduation( 4, 50 ) );
        rangeGraduationList.put( 200, new RangeGraduation( 5, 50 ) );
        // 100° (0.1mbar)
        rangeGraduationList.put( 300, new RangeGraduation( 4, 100 ) );
        rangeGraduationList.put( 600, new RangeGraduation( 4, 200 ) );
        rangeGraduationList.put( 1000, new RangeGraduation( 5, 250 ) );
        // 1000+ (0.1mbar)
        rangeGraduationList.put( 1200, new RangeGraduation( 4, 400 ) );
        rangeGraduationList.put( 1500, new RangeGraduation( 4, 500 ) );
        // Must stay a key: setRangeGraduation falls back to it and dereferences get(finalRange)
        // without a null check.
        rangeGraduationList.put( MAX_RANGE_GRADUATION, new RangeGraduation( 5, 500 ) );
    }

    /**
     * Sets the tag associated to the graph (for debug purpose).
     *
     * @param graph     the graph
     * @param tag       the tag
     */
    public static void setTag( XYPlotZoomPan graph, String tag ) {
        graph.setTag( tag );
    }

    /**
     * Configures the graph initially.
     *
     * @param graph         The graph
     * @param labelColor    The color to use to display values
     * @param lineColor     The color to use to display graduation lines
     */
    public static void configure( XYPlotZoomPan graph, int labelColor, int lineColor ) {
        if( graph == null ) return;
        graph.setPlotMargins( 0, 0, 0, 0 );
        graph.setPlotPadding( 0, 0, 0, 0 );

        graph.setBorderPaint( null );

        LayoutManager layoutManager = graph.getLayoutManager();
        // delete legend
        layoutManager.remove( graph.getLegendWidget() );
        // delete title for y axis
        layoutManager.remove( graph.getRangeLabelWidget() );

        XYGraphWidget graphWidget = graph.getGraphWidget();
        // fill the screen
        graphWidget.setSize( new SizeMetrics( 0, SizeLayoutType.FILL, 0, SizeLayoutType.FILL ) );

        // Default time-only format; setDomainGraduation replaces it with one that matches the
        // chosen domain.
        TimeFormat timeformat = new TimeFormat( graph.getContext() );
        graph.setDomainValueFormat( timeformat );
        graph.setRangeValueFormat( new DecimalFormat( "#" ) );

        // get ressources
        Resources res = graph.getContext().getResources();
        int labelSize = (int) res.getDimension( R.dimen.graph_label_font_size );

        graphWidget.setBackgroundPaint( null );
        graphWidget.getDomainGridLinePaint().setColor( lineColor );
        graphWidget.getRangeGridLinePaint().setColor( lineColor );
        graphWidget.getDomainOriginLinePaint().setColor( lineColor );
        graphWidget.getRangeOriginLinePaint().setColor( lineColor );

        graphWidget.getRangeLabelPaint().setColor( labelColor );
        graphWidget.getRangeLabelPaint().setTextSize( labelSize );
        graphWidget.getDomainLabelPaint().setColor( labelColor );
        graphWidget.getDomainLabelPaint().setTextSize( labelSize );
        graphWidget.getDomainLabelPaint().setTextAlign( Paint.Align.CENTER );
        // Current time in the same format, used as a sample label to size the domain labels and
        // the right padding.
        String time = timeformat.format( System.currentTimeMillis() );
        graphWidget.setRangeAxisPosition( true, false, (int) PixelUtils.dpToPix( 5 ), "100000" );
        // Show time labels with a 10 dp offset
        graphWidget.setDomainAxisPosition( true, false, (int) PixelUtils.dpToPix( 10 ), time );
        int paddingTop = (int) res.getDimension( R.dimen.graph_top_area_height );
        // Half a sample label's width, because domain labels are centred on their gridline and the
        // rightmost one sits at the right edge.
        int paddingRight = (int) graphWidget.getDomainLabelPaint().measureText( time ) / 2;
        graphWidget.setPadding( 10, paddingTop, paddingRight + 10, 10 );
        graphWidget.setMargins( 0, 0, 0, 0 );
        graphWidget.setClippingEnabled( false );
        graphWidget.setGridBackgroundPaint( null );

        // Index -1 selects the 6 h default step.
        graph.setDomainStep( XYStepMode.INCREMENT_BY_VAL, getDomainStep( -1 ) );  // 6h
        graph.setRangeStep( XYStepMode.SUBDIVIDE, 4 ); // 4 lines

        graph.getTitleWidget().getLabelPaint().setColor( labelColor );
        graph.getTitleWidget().getLabelPaint().setTextSize( labelSize );
        graph.getTitleWidget().position(
                graphWidget.getRangeLabelWidth() + 10, XLayoutStyle.ABSOLUTE_FROM_LEFT,
                10, YLayoutStyle.ABSOLUTE_FROM_TOP, AnchorPosition.LEFT_TOP );

        graph.getDomainLabelWidget().getLabelPaint().setColor( labelColor );
        graph.getDomainLabelWidget().getLabelPaint().setTextSize( labelSize );
        // Uses the same right offset as the graph padding.
        graph.getDomainLabelWidget().position(
                paddingRight + 10, XLayoutStyle.ABSOLUTE_FROM_RIGHT,
                10, YLayoutStyle.ABSOLUTE_FROM_TOP, AnchorPosition.RIGHT_TOP );

        graph.setZoomVertically( false );
    }

    /**
     * Sets the top of range.
     *
     * @param graph The graph
     * @param top   The top value of the range
     */
    public static void setRangeTop( XYPlotZoomPan graph, int top ) {
        if( graph == null ) return;
        // Equal max and min pin the top to a single value.
        graph.setRangeTopMax( top );
        graph.setRangeTopMin( top );
    }

    /**
     * Sets the bottom of range.
     *
     * @param graph     The graph
     * @param bottom    The bottom value of the range
     */
    public static void setRangeBottom( XYPlotZoomPan graph, int bottom ) {
        if( graph == null ) return;
        // Equal max and min pin the bottom. setRangeGraduation also reads getRangeBottomMin as a
        // floor for the bottom.
        graph.setRangeBottomMax( bottom );
        graph.setRangeBottomMin( bottom );
    }

    /**
     * Calculates the domain length
     *
     * @param index     index in domainGraduationList (< 0 for default = 24h)
     * @return          domain in ms
     */
    public static long getDomain( int index ) {
        // Any out-of-range index, negative included, gives 24 h.
        if( index >= 0 && index < domainGraduationList.size() ) {
            return domainGraduationList.keyAt( index ) * MILLISECONDS_IN_HOUR;
        } else {
            return 24 * MILLISECONDS_IN_HOUR;
        }
    }

    /**
     * Calculates the domain steps (space between two lines)
     *
     * @param index     index in domainGraduationList (< 0 for default = 6h)
     * @return          steps in ms
     */
    public static long getDomainStep( int index ) {
        if( index >= 0 && index < domainGraduationList.size() ) {
            // Step hours may be fractional: 0.25 h gives 900,000 ms.
            return (long) ( domainGraduationList.valueAt( index ) * MILLISECONDS_IN_HOUR );
        } else {
            return 6 * MILLISECONDS_IN_HOUR;
        }
    }

    /**
     * Sets new domain graduation.
     * Update the domain, the steps and the label format.
     *
     * @param graph     the graph
     * @param index     index in domainGraduationList
     */
    public static void setDomainGraduation( XYPlotZoomPan graph, int index ) {
        // An out-of-range index leaves the graph unchanged.
        if( index < 0 || index >= domainGraduationList.size() ) return;

        long domain = domainGraduationList.keyAt( index ) * MILLISECONDS_IN_HOUR;
        long step = (long) ( domainGraduationList.valueAt( index ) * MILLISECONDS_IN_HOUR );
        setDomainLeftRight( graph, domain, step );

        // subtitle format for graph view
        int format = DateUtils.FORMAT_SHOW_TIME;
        // Only the 168 h and 336 h entries exceed 48; their labels drop the time flag and use the
        // abbreviated-month format.
        if( domainGraduationList.keyAt( index ) > 48 ) { // more than two days => abbreviated date
            format = DateUtils.FORMAT_ABBREV_MONTH;
        }

        TimeFormat timeformat = new TimeFormat( graph.getContext(), format );
        graph.setDomainValueFormat( timeformat );
    }

    /**
     * Sets new domain boundaries.<br>
     *
     * Set the domain from<br>
     *   (now - domain) to now<br>
     *
     * and steps (space between two lines in ms).
     *
     * @param graph     the graph
     * @param domain    domain in ms
     * @param step      steps length between two lines in ms
     */
    public static void setDomainLeftRight( XYPlotZoomPan graph, long domain, long step ) {
        if( graph == null ) return;

        // The window ends at the moment of the call, and each edge is fixed by equal max and min.
        long now = System.currentTimeMillis();
        long timeStart = now - domain;

        // update graph
        graph.setDomainLeftMax( timeStart );
        graph.setDomainLeftMin( timeStart );
        graph.setDomainRightMax( now );
        graph.setDomainRightMin( now );

        // align the graph origin on a multiple of the step in local time
        long timeOffset = ( timeStart + TimeZone.getDefault().getOffset( timeStart ) ) % step;
        graph.setUserDomainOrigin( timeStart - timeOffset );
        graph.setDomainStep( XYStepMode.INCREMENT_BY_VAL, step );
    }

    /**
     * Sets new range graduation.
     * Chooses the best range in rangeGraduationList depending on
     * values of the data.
     *
     * @param graph     The graph
     * @param amplitude If amplitude > 0 => use this as a minimum amplitude range
     */
    public static void setRangeGraduation( XYPlotZoomPan graph , float amplitude ) {
        if( graph == null ) return;

        float max = graph.getCalculatedMaxY().floatValue();
        float min = graph.getCalculatedMinY().floatValue();
        // meanY stays the centre; the amplitude below only widens the span the axis must cover.
        float range = max - min;
        float meanY = min + range/2;

        if( amplitude > 0 && range < amplitude ) {
            range = amplitude;
        }

        // A bottom set by setRangeBottom is a floor for every candidate. The fallback bottom is
        // that value clamped to 0 or more, or 0 when unset.
        Number userMin = graph.getRangeBottomMin();
        int defaultBottom = 0;
        if( userMin != null ) {
            defaultBottom = Math.max( 0, userMin.intValue() );
        }

        int finalBottom = defaultBottom;
        int finalRange = MAX_RANGE_GRADUATION;
        // The first candidate that is wide enough and covers [min, max] after its bottom is
        // snapped wins. Example: min 183, max 227, meanY 205. Span 45 snaps to 180 but tops out at
        // 225 < 227. Span 60 (step 20) snaps 175 to 180, giving 180..240 in 4 subdivisions.
        for( int i=0; i<rangeGraduationList.size(); i++ ) {
            int rangeV = rangeGraduationList.keyAt( i );
            int step = rangeGraduationList.get( rangeV ).mStep;
            float minV = meanY - rangeV/2f;
            // The cast truncates toward zero, so adding 0.5 * signum rounds half away from zero
            // for negative values too. A minV of 0 gives n = 0.
            int n = (int)( minV/step + 0.5f * Math.signum( minV ) );
            int bottom = n * step;
            if( userMin != null ) {
                bottom = Math.max( bottom, userMin.intValue() );
            }
            if( rangeV >= range &&
                    bottom <= min && ( bottom + rangeV >= max ) ) {
                finalBottom = bottom;
                finalRange = rangeV;
                break;
            }
        }

        // If no candidate fits, the axis runs from bottom to bottom + 2000 in 5 subdivisions.
        graph.setRangeStep( XYStepMode.SUBDIVIDE, rangeGraduationList.get( finalRange ).mNumber );
        graph.setRangeBoundaries( finalBottom, finalBottom + finalRange, BoundaryMode.FIXED );
    }

    /**
     * Customizes range labels if a specific range drawing is needed.
     * Example: "0#| < -10# | < 10# | 10 < #"
     *
     * @param graph             The graph
     * @param rangeTemplate     The template
     */
    public static void setRangeGraduationTemplate( XYPlotZoomPan graph, String rangeTemplate ) {
        if( graph == null || rangeTemplate == null ) return;

        // ChoiceFormat picks the label text by the interval the value falls in. A malformed
        // pattern throws IllegalArgumentException.
        graph.setRangeValueFormat( new ChoiceFormat( rangeTemplate ) );
    }

    /**
     *	Class to format input Number objects which represent
     *	time values (milliseconds) into readable date/time strings.
     */
    private static class TimeFormat extends Format {

        private final Context mContext;
        private final int mFormat;

        public TimeFormat( Context context ) {
            // Need the application's context, or memory leak
            mContext = context.getApplicationContext();
            mFormat = DateUtils.FORMAT_SHOW_TIME;
        }

        public TimeFormat( Context context, int format ) {
            // Need the application's context, or memory leak
            mContext = context.getApplicationContext();
            mFormat = format;
        }

        @Override
        public StringBuffer format(Object object, StringBuffer buffer, FieldPosition field) {
            // Values are epoch milliseconds; a non-Number throws ClassCastException.
            long timestamp = ( (Number) object ).longValue();
            return buffer.append( DateUtils.formatDateTime( mContext, timestamp, mFormat ) );
        }

        @Override
        public Object parseObject(String string, ParsePosition position) {
            // Parsing is not supported; labels are only ever formatted.
            return null;
        }

    }

    /**
     * Class to store data for building range graduation.
     */
    private static class RangeGraduation {
        /**
         * Subdivision count passed to XYStepMode.SUBDIVIDE.
         */
        int mNumber;
        /**
         * The multiple that the axis bottom is rounded to.
         */
        int mStep;

        public RangeGraduation( int number, int step ) {
            mNumber = number;
            mStep = step;
        }
    }
}
