/*
 * Zoomable page image that overlays stored note and highlight rectangles and lets the user draw a
 * new rectangle. Each touch goes first through an internal long-press detector and an injected
 * gesture detector, then through onTouchEvent. A long press starts drawing, one-finger moves
 * stretch the rectangle from its anchor, and lifting the finger reports the final corners to the
 * listener. A single tap outside drawing mode collects the notes whose rectangle holds the tap and
 * passes them to the note listener. All rectangles are kept in source image coordinates and
 * converted to view coordinates only in onDraw, so they stay on the page while zooming and
 * panning.
 */
package cz.melleza.grada.ebookreader.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import cz.melleza.grada.ebookreader.R;
import cz.melleza.grada.ebookreader.db.entities.DBPdfHilight;
import cz.melleza.grada.ebookreader.db.entities.DBPdfNote;

import java.util.ArrayList;
import java.util.List;

public class NoteScalableImageView extends SubsamplingScaleImageView implements View.OnTouchListener {

    private GestureDetector longClickGestureDetector;
    /**
     * Line width in pixels for the rectangle being drawn, derived from screen density in init.
     */
    private int strokeWidth;
    /**
     * Corners of the rectangle being drawn, in source coordinates; after each move rectStart holds
     * the smaller x and y and rectEnd the larger.
     */
    private PointF rectStart;
    private PointF rectEnd;
    /**
     * Anchor point where the current rectangle began; both corners are recomputed from it on every
     * move.
     */
    private PointF rectOring;
    private boolean isDrawing = false;
    /**
     * Set by a long press and cleared once the first move takes the anchor or the finger lifts;
     * while it is set, lifting does not report a rectangle.
     */
    boolean wasLong = false;
    Bitmap bm;
    OnRectangleDrawnListener onRectangleDrawnListener;
    OnNoteRectClicked onNoteRectClickedListener;
    /**
     * Detector supplied through setGestureDetector; onTouchEvent feeds it every event, so it must
     * be set before the first touch.
     */
    GestureDetector mGestureDetector;

    public NoteScalableImageView(Context context) {
        super(context);
        init();
    }


    public NoteScalableImageView(Context context, AttributeSet attr) {
        super(context, attr);
        init();
    }

    private void init() {
         // Icon drawn at the top-left corner of each note rectangle.
         bm = BitmapFactory.decodeResource(getResources(), R.drawable.noteicon);
        // The view is registered as its own touch listener; onTouch returns false, so events still
        // reach onTouchEvent.
        setOnTouchListener(this);
        longClickGestureDetector = new GestureDetector(getContext(),new GestureDetector.OnGestureListener(){
            @Override
            public boolean onDown(MotionEvent e) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Taps are ignored while drawing, so they do not open notes.
                if(!isDrawing) {
                    // click action
                    PointF pointF = viewToSourceCoord(e.getX(), e.getY());
                    if (pointF != null) {
                        ArrayList<DBPdfNote> notes = getClickedNotes(pointF.x, pointF.y);
                        if (notes != null && notes.size() > 0) {
                            onNoteClicked(notes);
                        }
                    }
                }
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // Enters drawing mode; the anchor is not set here but on the next move, from the
                // finger's position at that time, if no rectangle start exists.
                isDrawing = true;
                wasLong = true;

                Vibrator vibrator=(Vibrator)getContext().getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(250);

                // Reports the start in view coordinates, unlike onRectangleDrawn, which reports
                // source coordinates.
                onRectangleStarted(e.getX(),e.getY());
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return false;
            }
        });

        android.util.DisplayMetrics metrics = getResources().getDisplayMetrics();
        // For example, 480 dpi gives 8 px, and 160 dpi gives 2 px because the quotient is
        // truncated.
        strokeWidth=(int)(metrics.densityDpi/60f);

    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {

        // Both detectors see every event first, so long presses and taps are recognised even when
        // the event then goes to the base view.
        longClickGestureDetector.onTouchEvent(e);
        mGestureDetector.onTouchEvent(e);

        // When note or highlight lists exist and nothing is being drawn, the base view handles the
        // event for panning and zooming, so a rectangle can only begin after the long press.
        if((noteRects!=null || hilightsRects!=null) && !isDrawing) return super.onTouchEvent(e);
        boolean handled=false;

        int pointerCount=e.getPointerCount();


        int action=e.getAction();

        switch (action){
            case MotionEvent.ACTION_DOWN:
                rectStart=viewToSourceCoord(e.getX(),e.getY());
                rectOring=viewToSourceCoord(e.getX(),e.getY());
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                rectStart=viewToSourceCoord(e.getX(),e.getY());
                rectOring=viewToSourceCoord(e.getX(),e.getY());
                break;
            case MotionEvent.ACTION_POINTER_2_UP:

                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:

                invalidate();
                // A long press lifted without moving still has wasLong set, so nothing is
                // reported. Otherwise drawing ends and the corners are reported; they stay set, so
                // the outline remains on screen until clearTempRect.
                if(isDrawing && !wasLong) {
                    isDrawing = false;
                    if (rectStart != null && rectEnd!= null){
                        onRectangleDrawn(rectStart.x,rectStart.y,rectEnd.x,rectEnd.y);
                    }
                }
                wasLong = false;


                break;
            case MotionEvent.ACTION_MOVE:
                PointF c=viewToSourceCoord(e.getX(),e.getY());

                // The first move after a long press fixes the anchor at the current finger
                // position.
                if(wasLong && isDrawing && rectStart==null){
                    rectStart=viewToSourceCoord(e.getX(),e.getY());
                    rectOring=viewToSourceCoord(e.getX(),e.getY());
                    wasLong = false;
                }

                if(pointerCount==1 && rectStart!=null) {
                    rectEnd = c;
                    // Normalises the corners: for example, anchor x 100 and finger x 40 give r 60,
                    // so rectEnd.x becomes 100 and rectStart.x becomes 40. A finger right of the
                    // anchor keeps the anchor as the start.
                    if(rectOring.x>rectEnd.x){
                        float r=rectOring.x-rectEnd.x;
                        rectEnd.x+=r;
                        rectStart.x=rectOring.x-r;
                    }
                    else rectStart.x=rectOring.x;
                    if(rectOring.y>rectEnd.y){
                        float r=rectOring.y-rectEnd.y;
                        rectEnd.y+=r;
                        rectStart.y=rectOring.y-r;
                    }
                    else rectStart.y=rectOring.y;
                    isDrawing = true;
                    invalidate();
                } else if(pointerCount!=1){
                    break;
                }
                // single finger move is consumed here
                handled=true;
                break;

            case MotionEvent.ACTION_POINTER_2_DOWN:
                // A second finger going down drops the partial rectangle, so a pinch is not drawn
                // as one.
                rectStart=null;
                rectOring=null;
                rectEnd=null;
                break;


        }
        // Because of short-circuiting, the base view only sees events that were not consumed
        // above.
        return handled || super.onTouchEvent(e);
    }

    /**
     * Removes the rectangle being drawn and leaves drawing mode; call it once the drawn rectangle
     * has been handled, because lifting the finger does not clear it.
     */
    public void clearTempRect(){
        rectStart = null;
        rectEnd = null;
        rectOring = null;
        wasLong = false;
        isDrawing = false;
        invalidate();
    }

    private void onRectangleStarted(float x, float y) {
        if(onRectangleDrawnListener!=null) onRectangleDrawnListener.onRectangleStarted(x,y);
    }

    private void onNoteClicked(ArrayList<DBPdfNote> notes) {
        if(onNoteRectClickedListener != null){
            onNoteRectClickedListener.onNoteClicked(notes);
        }
    }

    /**
     * Returns every note whose rectangle contains the source point, edges included, assuming
     * x1<=x2 and y1<=y2. It returns an empty list, not null, when nothing matches.
     */
    private ArrayList<DBPdfNote> getClickedNotes(float x, float y){

        ArrayList<DBPdfNote> partitial = new ArrayList<>();

        if(noteRects!=null) {
            for (DBPdfNote r : noteRects) {
                if(r.getX1()<=x && r.getX2() >= x && r.getY1() <= y && r.getY2() >= y){
                    partitial.add(r);
                }
            }
        }
        return partitial;
    }

    private void onRectangleDrawn(float sx, float sy, float ex, float ey) {

        if(onRectangleDrawnListener!=null) onRectangleDrawnListener.onRectangleDrawn(sx,sy,ex,ey);
    }

    /**
     * Green outline for the rectangle currently being drawn.
     */
    private Paint getActualRectPaint(){
        Paint p=new Paint();
        p.setAntiAlias(true);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeWidth(strokeWidth);
        p.setColor(Color.GREEN);
        return p;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Coordinate conversion needs a loaded image, so nothing is overlaid before then.
        if ( !isReady()) {
            return;
        }

        // Draw the rectangle currently being drawn
        PointF vPin = null;
        if (rectStart!=null && rectEnd!=null) {
            vPin = sourceToViewCoord(rectStart.x, rectStart.y);
            PointF vPin2 = sourceToViewCoord(rectEnd.x,rectEnd.y);
            canvas.drawRect(vPin.x,vPin.y,vPin2.x,vPin2.y,getActualRectPaint());
        }

        if(noteRects!=null) {
            for (DBPdfNote r : noteRects) {
                vPin = sourceToViewCoord(r.getX1(), r.getY1());
                PointF vPin2 = sourceToViewCoord(r.getX2(), r.getY2());
                canvas.drawRect(vPin.x, vPin.y, vPin2.x, vPin2.y, getNoteRectPaint());
                // The note icon is drawn unscaled at the rectangle's top-left corner in view
                // pixels.
                canvas.drawBitmap(bm, vPin.x, vPin.y, null);
            }
        }

        // Highlights are drawn after notes, so they lie on top; their fill has alpha 128 out of
        // 255.
        if(hilightsRects != null){
            for(DBPdfHilight r : hilightsRects){
                vPin = sourceToViewCoord(r.getX1(), r.getY1());
                PointF vPin2 = sourceToViewCoord(r.getX2(), r.getY2());
                canvas.drawRect(vPin.x, vPin.y, vPin2.x, vPin2.y, getHilightRectPaint());
            }
        }
    }

    private Paint getNoteRectPaint() {
        Paint p=new Paint();
        p.setAntiAlias(true);
        p.setStyle(Paint.Style.FILL);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeWidth(strokeWidth*2);
        p.setColor(getContext().getResources().getColor(R.color.pdfNoteRect));
        return p;
    }

    private Paint getHilightRectPaint() {
        Paint p=new Paint();
        p.setAntiAlias(true);
        p.setStyle(Paint.Style.FILL);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeWidth(strokeWidth*2);
        p.setColor(Color.argb(128,255,237,67));
        return p;
    }

    private List<DBPdfNote> noteRects;
    private List<DBPdfHilight> hilightsRects;

    /**
     * Replaces both lists with empty ones, which the add methods need, and makes the early
     * hand-off to the base view in onTouchEvent apply.
     */
    public void reset(){
        noteRects=new ArrayList<>();
        hilightsRects=new ArrayList<>();
        invalidate();
    }

    /**
     * Keeps the given list itself, so later addNoteRect calls add to the caller's list; null
     * disables note drawing and tap lookup.
     */
    public void setNoteRects(List<DBPdfNote> noteRects){
        this.noteRects=noteRects;
    }

    /**
     * Needs a non-null list from reset or setNoteRects.
     */
    public void addNoteRect(DBPdfNote noteRect){
        noteRects.add(noteRect);
    }

    public void setHilightsRects(List<DBPdfHilight> hilightRects){
        this.hilightsRects=hilightRects;
    }

    /**
     * Needs a list from reset or setHilightsRects, and redraws at once.
     */
    public void addHilightRect(DBPdfHilight hilightRect){
        hilightsRects.add(hilightRect);
        invalidate();
    }
    public void setOnNoteRectClickedListener(OnNoteRectClicked l){
        onNoteRectClickedListener=l;
    }


    public void setOnRectangleDrawnListener(OnRectangleDrawnListener l){
        onRectangleDrawnListener=l;
    }

    public void setGestureDetector(GestureDetector gestureDetector) {

        this.mGestureDetector = gestureDetector;

    }

    /**
     * Converts only the x coordinate; y is passed as 0 and the result's y is discarded.
     */
    public float viewToSourceXPublic(float viewX){
        return viewToSourceCoord(viewX,0).x;
    }

    @Override
    public boolean onTouch(View v, MotionEvent e) {
        return false;
    }

    /**
     * Receives all notes under a tap, which can be several when their rectangles overlap.
     */
    public interface OnNoteRectClicked{
        void onNoteClicked(ArrayList<DBPdfNote> notes);
    }

    /**
     * onRectangleDrawn gets source coordinates with sx<=ex and sy<=ey; onRectangleStarted gets the
     * long-press point in view coordinates.
     */
    public interface OnRectangleDrawnListener{
        void onRectangleDrawn(float sx, float sy, float ex, float ey);
        void onRectangleStarted(float x, float y);
    }
}
