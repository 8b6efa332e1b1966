/*
 * Represents one device on a Google Maps cluster layer: a fixed position plus label, rotation and
 * status fields, and a rendered icon. updateIcon takes a source bitmap and draws it into one of
 * two decorated forms. Both forms add a green direction triangle. The selected form also adds a
 * label bar and turns with the rotation. The result becomes a BitmapDescriptor that getIcon hands
 * to the map renderer. Either render path sets rendered to true. Title and snippet are null, so
 * the clustering library gets no text from the item itself.
 */
package ge.casatrade.gpscontrol.app.events;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

/**
 * Map marker object that implements {@link ClusterItem}
 */
public class MapMarker implements ClusterItem {
    /**
     * Set once in the constructor. The clustering library reads it through getPosition to place
     * and group the item.
     */
    private final LatLng position;
    private String label;
    private boolean visible;
    /**
     * False until renderSelectedIcon or renderPlainIcon runs. Nothing here sets it back to false.
     */
    private boolean rendered = false;
    private short ignition = 0;
    private int deviceId;
    private short mode;
    /**
     * Degrees passed to Canvas.rotate, and used only by the selected icon. Starts at 0 from the
     * constructor.
     */
    private short rotation;
    private int count = 0;

    private String iconName;
    private String description;
    private String details;

    private long timestamp;

    private short speed;
    private int statusDuration;

    /**
     * Null until updateIcon or setIcon is called. updateIcon replaces it on every call.
     */
    private BitmapDescriptor icon;

    /**
     * Constructor
     * @param lat - latitude for marker
     * @param lng - longitude for marker
     */
    public MapMarker(double lat, double lng) {
        this.position = new LatLng(lat, lng);
        this.rotation = 0;
    }

    @Override
    public String getTitle() {
        return null;
    }

    public short getMode() {
        return mode;
    }

    public short getIgnition() {
        return ignition;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public LatLng getPosition() {
        return position;
    }

    public short getRotation() {
        return rotation;
    }

    public int getDeviceId() {
        return deviceId;
    }

    public boolean getRendered() {
        return rendered;
    }

    public String getLabel() {
        return label;
    }

    public int getCount() {
        return count;
    }

    @Override
    public String getSnippet() { return null; }

    public boolean getVisible() {
        return visible;
    }

    /**
     * Needs a non-null label, because text.length() is called on it. The canvas grows by 80 px of
     * border, one text line and 40 px in each direction. For example, with a 48 px bitmap and a 28
     * px text line, the output is 48+108+40 = 196 px square.
     */
    private Bitmap renderSelectedIcon(Bitmap bitmap, Context context) {
        rendered = true;

        //info window
        TextPaint paintText = new TextPaint();
        paintText.setAntiAlias(true);
        float density = context.getResources().getDisplayMetrics().density;
        paintText.setTextSize(12 * density);
        paintText.setColor(Color.WHITE);
        paintText.setTextAlign(Paint.Align.CENTER);
        paintText.setTypeface(Typeface.DEFAULT_BOLD);

        Paint backgroundFill = new Paint();
        backgroundFill.setColor(Color.rgb(46, 176, 203));
        backgroundFill.setAntiAlias(true);
        backgroundFill.setStyle(Paint.Style.FILL);

        Paint outline = new Paint();
        outline.setColor(Color.WHITE);
        outline.setAntiAlias(true);
        outline.setStyle(Paint.Style.STROKE);
        outline.setStrokeWidth(3f);

        // ascent() is negative, so this sum is the full height of one text line at the scaled size
        // of 12 × density.
        int infoWindowHeight = (int) (-paintText.ascent() + paintText.descent());
        int borderSize = 80;
        int frameSize = borderSize + infoWindowHeight;
        int leftPadding = 10;

        int iconWidth = 25 + leftPadding;
        Bitmap output = Bitmap.createBitmap(
                bitmap.getWidth() + frameSize + 40, bitmap.getHeight() + frameSize + 40,
                bitmap.getConfig());
        Canvas canvas = new Canvas(output);

        // The triangle tip sits 35 px past the bitmap's right edge. For example, with a 196 px
        // output and a 48 px bitmap: 98 + 24 + 35 = 157.
        int iconBaseLine = output.getWidth() / 2 + bitmap.getWidth() / 2 + iconWidth,
                iconX = iconBaseLine,
                iconY = output.getHeight() / 2;

        int iconSize = 25, topBottomBorder = 10;

        Path path = new Path();
        path.moveTo(iconX, iconY);
        // The base lies 25 px left of the tip and spans iconY−15 to iconY+15 (25 − 10), so before
        // rotation the triangle points right.
        path.lineTo(iconX - iconSize, iconY - iconSize + topBottomBorder);
        path.lineTo(iconX - iconSize, iconY + iconSize - topBottomBorder);
        path.close();

        // A full-width strip along the bottom edge, one text line tall. It is drawn before
        // canvas.rotate, so it stays level.
        Rect boundsText = new Rect(0, output.getHeight() - infoWindowHeight, output.getWidth(), output.getHeight());

        canvas.drawRect(boundsText, backgroundFill);
        canvas.drawRect(boundsText, outline);

        String text = this.getLabel();
        // Labels longer than 10 characters are cut to their first 9, so "ABCDEFGHIJK" becomes
        // "ABCDEFGHI". A label of exactly 10 characters is kept whole.
        if (text.length() > 10) {
            text = text.substring(0, 9);
        }

        // Draw the text
        canvas.drawText(
                text,
                output.getWidth() / 2f,
                boundsText.centerY() + paintText.descent() + 3f,
                paintText);

        // These paints are reused for the triangle now that the bar and its text are drawn.
        backgroundFill.setColor(Color.rgb(45, 152, 60));
        outline.setColor(Color.BLACK);

        // The rotation affects only later draws. The triangle and the centred bitmap turn around
        // the output centre, while the bar and label keep their position.
        canvas.rotate(this.getRotation(), output.getWidth() / 2f, output.getHeight() / 2f);
        canvas.drawPath(path, backgroundFill);
        canvas.drawPath(path, outline);

        // Centred on the output, so with rotation it spins in place.
        canvas.drawBitmap(bitmap, (output.getWidth() - bitmap.getWidth()) / 2f, (output.getHeight() - bitmap.getHeight()) / 2f, null);

        return output;
    }

    /**
     * Adds 80 px to each dimension and draws an unrotated triangle on the right edge, with the
     * bitmap inset 40 px on every side.
     */
    private Bitmap renderPlainIcon(Bitmap bitmap) {
        this.rendered = true;

        Paint backgroundFill = new Paint();
        backgroundFill.setColor(Color.rgb(46, 176, 203));
        backgroundFill.setAntiAlias(true);
        backgroundFill.setStyle(Paint.Style.FILL);

        Paint outline = new Paint();
        outline.setColor(Color.WHITE);
        outline.setAntiAlias(true);
        outline.setStyle(Paint.Style.STROKE);
        outline.setStrokeWidth(3f);

        int borderSize = 80;
        int triangleSize = 25;

        Bitmap output = Bitmap.createBitmap(
                bitmap.getWidth() + borderSize, bitmap.getHeight() + borderSize,
                bitmap.getConfig());
        Canvas canvas = new Canvas(output);

        // Equals the output width. For a 48 px bitmap: width 128, cy 64, the tip at (128, 64) and
        // the base at x 103 from y 46 to 82.
        int width = bitmap.getWidth() + borderSize;
        int cy = (bitmap.getHeight() + borderSize) / 2;

        backgroundFill.setColor(Color.rgb(45, 152, 60));
        outline.setColor(Color.BLACK);

        // direction triangle on the right edge, pointing outwards
        Path path = new Path();
        path.moveTo(width - triangleSize, cy - 18f);
        path.lineTo(width - triangleSize, cy + 18f);
        path.lineTo(width, cy);
        path.lineTo(width - triangleSize, cy - 18f);
        path.close();

        canvas.drawPath(path, backgroundFill);
        canvas.drawPath(path, outline);

        canvas.drawBitmap(bitmap, borderSize / 2f, borderSize / 2f, null);

        return output;
    }

    public void setIgnition(short ignition) {
        this.ignition = ignition;
    }

    public void setMode(short mode) {
        this.mode = mode;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setReservedSize(short reservedSize) {
    }

    /**
     * The selected form needs context for the display density and a label set beforehand. The
     * plain form uses neither.
     */
    public void updateIcon(Bitmap bitmap, boolean selected, Context context) {
        Bitmap result = selected ? renderSelectedIcon(bitmap, context) : renderPlainIcon(bitmap);
        this.icon = BitmapDescriptorFactory.fromBitmap(result);
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setRotation(short rotation) {
        this.rotation = rotation;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public void setIconName(String iconName) {
        this.iconName = iconName;
    }

    public String getIconName() {
        return iconName;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public short getSpeed() {
        return speed;
    }

    public int getStatusDuration() {
        return statusDuration;
    }

    public void setSpeed(short speed) {
        this.speed = speed;
    }

    public void setStatusDuration(int statusDuration) {
        this.statusDuration = statusDuration;
    }
}
