/*
 * Lists tracked objects as rows showing a name, an address and an icon chosen by each marker's
 * snippet, and narrows the rows by a search text. Two lists are kept. allObjects is the adapter's
 * own copy of every marker, while displayedObjects is the very list the caller passed in, so
 * filtering and clearing also rewrite the caller's list. applyFilter rebuilds the displayed list
 * from allObjects and stores the text, and addObjects applies that text again. Tapping a row
 * passes its marker to the hosting MainPageTabbed's focusOnObject.
 */
package ge.casatrade.gpscontrol.app.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ge.casatrade.gpscontrol.R;
import ge.casatrade.gpscontrol.app.activities.MainPageTabbed;
import ge.casatrade.gpscontrol.app.events.MapMarker2;
import ge.casatrade.gpscontrol.app.helper.GpsFormatHelper;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ObjectListAdapter extends RecyclerView.Adapter<ObjectListAdapter.ObjectViewHolder> {

    private final ArrayList<MapMarker2> allObjects;
    private final ArrayList<MapMarker2> displayedObjects;
    /**
     * Starts empty, and an empty text matches every name, so the first addObjects shows
     * everything.
     */
    private String filterText = "";

    private final Context context;

    public ObjectListAdapter(Context _context, ArrayList<MapMarker2> _items) {
        context = _context;
        displayedObjects = _items;

        allObjects = new ArrayList<>();
        final int cntObjects = _items.size();

        for(int i = 0; i < cntObjects; i++ ) {
            allObjects.add(_items.get(i));
        }
    }

    /**
     * The context must be a MainPageTabbed, or the cast throws ClassCastException.
     */
    private void openObject(int _index, View _view) {
        ((MainPageTabbed)context).focusOnObject(displayedObjects.get(_index));
    }

    private boolean matchesFilter(MapMarker2 _marker, String _filter) {
        // Hyphens and spaces are removed from the name. The quoted filter is then found as literal
        // text anywhere in it, ignoring case, so "AB-123 CD" becomes "AB123CD" and "b12" finds it.
        final String name = _marker.getName().replace("-", "").replace(" ", "");

        final Pattern pattern = Pattern.compile(Pattern.quote(_filter), Pattern.CASE_INSENSITIVE);

        final Matcher matcher = pattern.matcher(name);
        return matcher.find();
    }

    @Override
    public void onBindViewHolder(final ObjectViewHolder holder, final int _position) {
        holder.bind(displayedObjects.get(_position), context);
        // The listener keeps the position from this bind, and each change to the list ends in
        // notifyDataSetChanged, which rebinds the rows.
        holder.itemView.setOnClickListener(_v -> openObject(_position, _v));
    }

    @Override
    public ObjectViewHolder onCreateViewHolder(ViewGroup viewGroup, final int viewType) {
        final View v = LayoutInflater.from(context)
                .inflate(R.layout.row_object_list, viewGroup, false);

        return new ObjectViewHolder(v);
    }

    /**
     * In either branch the displayed list ends up holding every marker in allObjects that matches,
     * in its original order.
     */
    public void applyFilter(String _filterText) {
        ArrayList<MapMarker2> matches = new ArrayList<>();

        if((_filterText != null) && filterText.length() <= _filterText.length()) {
            for (MapMarker2 marker : allObjects) {
                if(matchesFilter(marker, _filterText)) {
                    matches.add(marker);
                }
            }
            displayedObjects.clear();

        } else {
            displayedObjects.clear();

            for (MapMarker2 marker : allObjects) {
                if(matchesFilter(marker, _filterText)) {
                    matches.add(marker);
                }
            }
        }

        displayedObjects.addAll(matches);
        filterText = _filterText;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return displayedObjects.size();
    }

    public void addObjects(ArrayList<MapMarker2> _items) {
        final int start = allObjects.size();
        final int end = allObjects.size() + _items.size();

        allObjects.addAll(_items);
        displayedObjects.addAll(_items);

        for (MapMarker2 item : _items) {
            Log.e("TAG", "NAME: " + item.getName() + ", ICON: " + item.getSnippet());
        }

        // Applying the stored filter again replaces the displayed list, so added markers that do
        // not match are dropped.
        applyFilter(filterText);

        if (start == 0) {
            notifyDataSetChanged();
        } else {
            notifyItemRangeInserted(start, end);
        }
    }

    /**
     * synchronized is required because notifyAll throws IllegalMonitorStateException unless the
     * caller holds this object's monitor.
     */
    public synchronized void clearObjects() {
        allObjects.clear();
        displayedObjects.clear();
        // notifyAll wakes threads waiting on this adapter's monitor; the RecyclerView is told
        // apart.
        notifyAll();
        notifyDataSetChanged();
    }

    public static class ObjectViewHolder extends RecyclerView.ViewHolder {
        private final TextView nameText;
        private final TextView addressText;
        private final ImageView iconView;

        public ObjectViewHolder(View itemView) {
            super(itemView);

            nameText = itemView.findViewById(R.id.object_name);
            addressText = itemView.findViewById(R.id.object_address);
            iconView = itemView.findViewById(R.id.object_icon);
        }

        public void bind(MapMarker2 _item, Context _context) {
            nameText.setText(_item.getName());
            addressText.setText(_item.getAddress());
            GpsFormatHelper.loadMarkerIcon(_context, iconView, _item.getSnippet());
        }
    }
}
