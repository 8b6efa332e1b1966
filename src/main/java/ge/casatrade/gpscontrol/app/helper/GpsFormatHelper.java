/*
 * Static helpers that turn raw tracker data into display values. They read length-prefixed strings
 * and unsigned bytes from a ByteBuffer, map alarm, status and language codes to names, resources
 * and codes, format dates, speeds and durations with localized string resources, and build map
 * marker bitmaps. Marker icons for list views are loaded through Glide into the same per-activity
 * bitmap cache that DeviceClusterRenderer reads, keyed by icon name and holding 35 dp bitmaps. The
 * date helpers work in the device's default time zone through Calendar and SimpleDateFormat.
 */
package ge.casatrade.gpscontrol.app.helper;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import ge.casatrade.gpscontrol.R;
import ge.casatrade.gpscontrol.app.activities.MainPageTabbed;
import ge.casatrade.gpscontrol.app.events.DeviceStatus;
import ge.casatrade.gpscontrol.app.events.VehicleState;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class GpsFormatHelper {
    /**
     * Returns a fixed display name for each known alarm code (1 to 13 and 17 to 19); codes 14 to
     * 16 and anything else fall to "UNKNOWN".
     */
    private static String getEventName(short dataCode) {
        String name;
        switch (dataCode) {
            case 1:
                name = "\u10e6\u10d8\u10da\u10d0\u10d9\u10d8\u10e1 \u10d2\u10d0\u10dc\u10d2\u10d0\u10e8\u10d8";
                break;
            case 2:
                name = "\u10d6\u10dd\u10dc\u10d8\u10e1 \u10d2\u10d0\u10dc\u10d2\u10d0\u10e8\u10d8";
                break;
            case 3:
                name = "\u10d1\u10e0\u10d0\u10e1\u10da\u10d4\u10e2\u10d8\u10e1 \u10d3\u10d4\u10e2\u10d4\u10e5\u10ea\u10d8\u10d8\u10e1 \u10d2\u10d0\u10dc\u10d2\u10d0\u10e8\u10d8";
                break;
            case 4:
                name = "\u10db\u10d7\u10d5\u10d0\u10e0\u10d8 \u10d9\u10d5\u10d4\u10d1\u10d8\u10e1 \u10d3\u10d0\u10db\u10e2\u10d4\u10dc\u10d8\u10e1 \u10d2\u10d0\u10d7\u10d8\u10e8\u10d5\u10d8\u10e1 \u10d2\u10d0\u10dc\u10d2\u10d0\u10e8\u10d8";
                break;
            case 5:
                name = "\u10db\u10d7\u10d0\u10d5\u10e0\u10d8 \u10d9\u10d5\u10d4\u10d1\u10d8\u10e1 \u10d2\u10d0\u10d7\u10d8\u10e8\u10d5\u10d8\u10e1 \u10d2\u10d0\u10dc\u10d2\u10d0\u10e8\u10d8";
                break;
            case 6:
                name = "\u10de\u10d0\u10dc\u10d8\u10d9\u10d8\u10e1 \u10e6\u10d8\u10da\u10d0\u10d9\u10d8\u10e1 \u10d2\u10d0\u10dc\u10d2\u10d0\u10e8\u10d8";
                break;
            case 7:
                name = "\u10d0\u10e9\u10e5\u10d0\u10e0\u10d4\u10d1\u10d8\u10e1 \u10d2\u10d0\u10dc\u10d2\u10d0\u10e8\u10d8";
                break;
            case 8:
                name = "\u10e1\u10d8\u10e9\u10e5\u10d0\u10e0\u10d8\u10e1 \u10d2\u10d0\u10d3\u10d0\u10ed\u10d0\u10e0\u10d1\u10d4\u10d1\u10d0";
                break;
            case 9:
                name = "\u10db\u10d0\u10d2\u10dc\u10d8\u10e2\u10d8\u10e1 \u10d3\u10d4\u10e2\u10d4\u10e5\u10ea\u10d8\u10d8\u10e1 \u10d2\u10d0\u10dc\u10d2\u10d0\u10e8\u10d8";
                break;
            case 10:
                name = "\u10d9\u10d5\u10d4\u10d1\u10d8\u10e1 \u10d2\u10d0\u10d7\u10d8\u10e8\u10d5\u10d0 \u10db\u10dd\u10eb\u10e0\u10d0\u10dd\u10d1\u10d8\u10e1\u10d0\u10e1";
                break;
            case 11:
                name = "\u10db\u10dd\u10ec\u10e7\u10dd\u10d1\u10d8\u10da\u10dd\u10d1\u10d8\u10e1 \u10d3\u10d8\u10d3\u10ee\u10d0\u10dc\u10e1 \u10d3\u10d2\u10dd\u10db\u10d0";
                break;
            case 12:
                name = "\u10e1\u10d0\u10e5.\u10d1\u10d0\u10dc\u10d9\u10d8\u10e1 \u10d2\u10d0\u10dc\u10d2\u10d0\u10e8\u10d8";
                break;
            case 13:
                name = "\u10e1\u10d0\u10e5.\u10d1\u10d0\u10dc\u10d9\u10d8\u10e1 \u10d9\u10d5\u10d4\u10d1\u10d0 \u10d3\u10d0\u10d1\u10d0\u10da\u10d8\u10d0";
                break;
            case 17:
                name = "CT-Park \u10ef\u10d0\u10e0\u10d8\u10db\u10d0";
                break;
            case 18:
                name = "\u10de\u10d0\u10e2\u10e0\u10e3\u10da\u10d8\u10e1 \u10ef\u10d0\u10e0\u10d8\u10db\u10d0";
                break;
            case 19:
                name = "\u10e2\u10d4\u10db\u10de\u10d4\u10e0\u10d0\u10e2\u10e3\u10e0\u10d8\u10e1 \u10d2\u10d0\u10dc\u10d2\u10d0\u10e8\u10d8";
                break;
            default:
                name = "UNKNOWN";
                break;
        }
        return name;
    }

    public static int floorMod(short x, int y) {
        // Java's % keeps the sign of x, so adding y and taking % again moves a negative remainder
        // into 0..y-1; for x = -3, y = 5: -3 % 5 = -3, then (-3 + 5) % 5 = 2.
        int mod = x % y;
        return (mod + y) % y;
    }

    // Reads a UTF-8 string prefixed by its length as an unsigned byte.
    public static String readString(ByteBuffer data) {
        // The prefix is masked to 0..255, so a string is at most 255 bytes, and a zero prefix
        // yields an empty string.
        short len = readUnsignedByte(data);
        byte[] strBytes = new byte[len];
        data.get(strBytes);
        try {
            // Decoding with an explicit charset replaces malformed UTF-8 bytes with replacement
            // characters rather than failing.
            return new String(strBytes, StandardCharsets.UTF_8);
        } catch (Exception exc) {
            exc.printStackTrace();
        }
        return "";
    }

    public static short readUnsignedByte(ByteBuffer buf) {
        // Masking with 0xFF turns a signed byte such as -1 into 255; the buffer position advances
        // by one.
        return (short) (buf.get() & 0xFF);
    }

    public static String getLanguageCode(final int languageId) {
        // Ids 1 to 3 map to their codes; every other id, including 0 and negatives, falls back to
        // "en".
        switch (languageId) {
            case 1:
                return "ge";
            case 2:
                return "ru";

            case 3:
                return "hy";

            default:
                return "en";
        }
    }

    public static String formatShortDate(Date date, Activity activity) {
        final Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Calendar.MONTH is zero-based (0 = January), which matches indexing into the months
        // array, so that array must hold at least 12 entries.
        final int month = cal.get(Calendar.MONTH);
        String[] months = activity.getResources().getStringArray(R.array.months);
        final int day = cal.get(Calendar.DAY_OF_MONTH);
        return months[month] + " " + day;
    }

    public static String formatDateTime(Date date, Activity activity) {
        final Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        final int month = cal.get(Calendar.MONTH);
        String[] months = activity.getResources().getStringArray(R.array.months);
        final int day = cal.get(Calendar.DAY_OF_MONTH);
        final int hour = cal.get(Calendar.HOUR_OF_DAY);
        final int minute = cal.get(Calendar.MINUTE);
        // The %02d padding makes 9:05 print as "09:05"; the result looks like "<month> 3 - 09:05".
        return String.format(Locale.getDefault(), "%s %s - %02d:%02d", months[month], day,
                hour, minute);
    }

    public static VehicleState toDeviceRecord(DeviceStatus devStatus) {
        VehicleState record = new VehicleState();
        record.setDeviceName(devStatus.getDeviceName());
        // The device's signal value is carried in the record's reservedShortB field, and the
        // description is stored as the note.
        record.setReservedShortB(devStatus.getSignal());
        record.setLatitude(devStatus.getLatitude());
        record.setLongitude(devStatus.getLongitude());
        record.setIconName(devStatus.getIconName());
        record.setActive(devStatus.getActive());
        record.setDeviceId(devStatus.getDeviceId());
        record.setDirection(devStatus.getDirection());
        record.setMode(devStatus.getMode());
        record.setIgnition(devStatus.getIgnition());
        record.setNote(devStatus.getDescription());

        return record;
    }

    public static int dpToPx(float dp, Context context) {
        // DENSITY_DEFAULT is 160 dpi, so the factor is densityDpi / 160; on a 480 dpi screen 35 dp
        // becomes 35 * 3.0 = 105 px, and the cast truncates any fraction.
        return (int) (dp * ((float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    public static int getStatusIconRes(short status) {
        // Status 0 and every unknown status share the parking icon.
        if (status == 0) {
            return R.drawable.ic_local_parking_2x;
        } else if (status == 1) {
            return R.drawable.ic_status_moving;

        } else if (status == 2) {
            return R.drawable.ic_status_idling;
        } else if (status == 3) {
            return R.drawable.ic_status_off;
        } else if (status == 4) {
            return R.drawable.ic_status_damaged;
        } else {
            return R.drawable.ic_local_parking_2x;
        }
    }

    public static com.google.android.gms.maps.model.BitmapDescriptor createMarkerIcon(Context context, int markerRes, int dpSize) {
        Bitmap markerBitmap = null;
        Drawable markerIcon = androidx.core.content.ContextCompat.getDrawable(context, markerRes);
        if (markerIcon != null) {
            // The drawable is rasterized at its intrinsic size first and then scaled to a dpSize
            // by dpSize square, so non-square sources are stretched.
            markerIcon.setBounds(0, 0, markerIcon.getIntrinsicWidth(), markerIcon.getIntrinsicHeight());
            markerBitmap = Bitmap.createBitmap(markerIcon.getIntrinsicWidth(), markerIcon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(markerBitmap);
            markerIcon.draw(canvas);
            markerBitmap = Bitmap.createScaledBitmap(markerBitmap, dpToPx(dpSize, context), dpToPx(dpSize, context), true);

        }
        return com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(markerBitmap);
    }

    public static void loadMarkerIcon(Context context, ImageView imageView, String imagePath) {
        int defaultIconId = context.getResources().getIdentifier("object_default_icon", "drawable", context.getPackageName());
        // Like the renderer, this casts the context to MainPageTabbed, so it only works when
        // called with that activity.
        HashMap<String, Bitmap> iconCache = ((MainPageTabbed) context).getObjectIconCache();
        if (imagePath != null) {
            if (iconCache.containsKey(imagePath)) {
                imageView.setImageBitmap(iconCache.get(imagePath));
            } else {
                // Glide.with(context) ties the request to the activity's lifecycle, so a load
                // still running when the activity is destroyed is cancelled and never fills the
                // view or the cache.
                RequestBuilder<Bitmap> request = com.bumptech.glide.Glide.with(context).asBitmap();
                request.load("https://tracking.example/system/images/devices/markers/icons/" + imagePath);
                request.error(defaultIconId).placeholder(defaultIconId).diskCacheStrategy(DiskCacheStrategy.DATA).fitCenter().into(new com.bumptech.glide.request.target.CustomTarget<Bitmap>() {
                    @Override
                    public void onLoadCleared(Drawable placeholder) {

                    }

                    @Override
                    public void onResourceReady(Bitmap resource, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                        // Scaling to the same 35 dp used by the renderer keeps cache entries
                        // interchangeable between map markers and list icons.
                        Bitmap baked = Bitmap.createScaledBitmap(resource, dpToPx(35, context), dpToPx(35, context), true);
                        iconCache.put(imagePath, baked);
                        imageView.setImageBitmap(baked);
                    }
                });
            }
        } else {
            imageView.setImageResource(defaultIconId);
        }

    }

    public static Date startOfDay(Date date) {
        Calendar cal = Calendar.getInstance();

        cal.setTime(date);

        // Resetting all four fields gives local midnight; paired with endOfDay at 23:59:59.999 it
        // forms an inclusive range covering one calendar day.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        return cal.getTime();
    }

    public static Date endOfDay(Date date) {
        Calendar cal = Calendar.getInstance();

        cal.setTime(date);

        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 999);

        return cal.getTime();
    }

    /**
     * Mode 1 shows speed. Any other mode shows timeSpan as a duration, or the no-data
     * string when timeSpan <= 0.
     */
    public static String formatSpeedOrDuration(Context context, short mode, short speed, int timeSpan) {
        if (mode == 1) {
            return String.format(Locale.getDefault(), "%d %s", speed, context.getString(R.string.km_h));
        } else if (timeSpan > 0) {
            return formatDurationOrDash(context, timeSpan);
        } else {
            return context.getString(R.string.no_data);
        }
    }

    public static String formatDurationOrDash(Context context, int timeSpan) {
        // timeSpan is in seconds; the long literal keeps the multiply from overflowing int, and
        // any span under one second (0 or negative) prints "-".
        long timeSpanMillis = timeSpan * 1000L;
        if (timeSpanMillis < 1000L) {
            return "-";
        } else {
            return formatDuration(context, timeSpanMillis);
        }
    }

    public static String formatDuration(Context context, long millis) {
        // Fractions of a second are dropped. 7500 s takes the hour branch: hr = 2, remainder 300,
        // minutes = 5, giving "2" + hr + " 5" + minutes. 90 s gives "1 " + min.
        long differenceSec = TimeUnit.MILLISECONDS.toSeconds(millis);
        // Thresholds are strict: exactly 86400 s goes to the hour branch as 24 hours, exactly 3600
        // s goes to the minute branch as 60 minutes, and exactly 60 s stays in seconds.
        if (differenceSec > 86400) {
            differenceSec = TimeUnit.SECONDS.toDays(differenceSec);
            return differenceSec + " " + context.getString(R.string.days);
        } else if (differenceSec > 3600) {
            long hr = 0, minutes;
            if (differenceSec > 3600) {
                hr = differenceSec / 3600;
            }
            differenceSec = differenceSec % 3600;
            minutes = 0;
            // A remainder of exactly 60 s leaves minutes at 0, so 3660 s prints as just "1" + hr.
            if (differenceSec > 60) {
                minutes = differenceSec / 60;
            }
            if (minutes == 0) {
                return hr + context.getString(R.string.hr);
            } else {
                return hr + context.getString(R.string.hr) + " " + minutes + context.getString(R.string.m_minutes);
            }
        } else if (differenceSec > 60) {
            differenceSec = TimeUnit.SECONDS.toMinutes(differenceSec);
            return differenceSec + " " + context.getString(R.string.min);
        } else {
            return differenceSec + context.getString(R.string.sec);
        }
    }

    // secondsAgo is the number of seconds since the last state change.
    public static String formatActivityTime(Context context, int secondsAgo, short ignition, int speed) {
        // The label is parking when ignition is 0. Otherwise it is moving when speed > 0, and
        // idling when it is not.
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd/MM HH:mm", Locale.getDefault());
        // The long literal keeps this product in long, so any secondsAgo value gives the right
        // instant.
        Date date = new Date(System.currentTimeMillis() - secondsAgo * 1000L);
        String text;
        String type = "";
        text = context.getString(ignition == 0 ?
                R.string.parking : (speed > 0 ? R.string.moving : R.string.idling));
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        // Minutes from the event to today's local midnight. A negative value means the event came
        // after midnight, so it is today. The int product secondsAgo * 1000 only matters when
        // secondsAgo < 172800, where it peaks at 172,799,000 and fits.
        long diff = (today.getTimeInMillis() - (System.currentTimeMillis() - secondsAgo * 1000)) / 60000;
        // Since yesterday's midnight (24 hours of minutes before today's), only the time is shown
        // with today/yesterday. Older events show day/month and time.
        if (secondsAgo < 172800 && diff < 24 * 60) {
            type = context.getString(diff < 0 ? R.string.today : R.string.yesterday);
            text = String.format(Locale.getDefault(), "%s: %s, %s %s%s",
                    text, type, context.getString(R.string.activity_formatter_midfix),
                    timeFormat.format(date), context.getString(R.string.activity_formatter_suffix));
        } else {
            text = String.format(Locale.getDefault(), "%s %s: %s%s",
                    text, context.getString(R.string.activity_formatter_midfix),
                    dateTimeFormat.format(date), context.getString(R.string.activity_formatter_suffix));
        }
        return text;
    }

    // Info text of a map marker: speed, date and details, one per line; absent details are left out.
    public static String formatPointInfo(Activity activity, short speed, long date, String details) {
        // date is epoch milliseconds, and formatDateTime needs an Activity to read the month
        // names, which is why this takes an Activity rather than a Context.
        String info = String.format(Locale.getDefault(), "%d %s\n%s", speed, activity.getString(R.string.km_h),
                formatDateTime(new Date(date), activity));
        return details == null || details.isEmpty() ? info : info + "\n" + details;
    }

    public static String formatEventDescription(Context context, short alarmId,
                                                String alarmStatus, String alarmValue) {
        String event = getEventName(alarmId);
        // Only codes 8, 2, 11 and 19 get extra detail; any other code, or one of these with the
        // values it needs absent, returns the bare event name.
        if (alarmId == 8 && alarmValue != null) {
            event = String.format(Locale.getDefault(), "%s (%s%s)",
                    event, alarmValue, context.getString(R.string.km_h));
        } else if (alarmId == 2 && alarmStatus != null && alarmValue != null) {
            // An alarmStatus other than INSIDE or OUTSIDE leaves the action empty, and this branch
            // replaces the event name entirely with "action zone: value".
            String action = "";
            if (alarmStatus.equals("INSIDE")) {
                action = context.getString(R.string.entered);
            } else if (alarmStatus.equals("OUTSIDE")) {
                action = context.getString(R.string.exited);
            }
            event = String.format(Locale.getDefault(), "%s %s: %s", action, context.getString(R.string.zone), alarmValue);
        } else if (alarmId == 11 && alarmStatus != null && alarmValue != null) {
            event = String.format(Locale.getDefault(), "%s(%s)", event, alarmStatus);
        } else if (alarmId == 19) {
            // The default 310 is above the 50 limit, so a missing or unparseable value adds no
            // suffix; a reading of 42 appends "(42.0°)", since float-to-string conversion keeps
            // the decimal.
            float value = 310f;
            try {
                if (alarmValue != null) {
                    value = Float.parseFloat(alarmValue);
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            event = String.format(Locale.getDefault(), "%s", event) + (value <= 50 ?
                    "(" + value + "°" + ")" : "");
        }
        return event;
    }

}
