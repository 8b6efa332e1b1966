/*
 * Feeds CodedText labels to a toolbar spinner. The closed spinner shows its entry in the white
 * toolbar row layout, and the open list uses the plain toolbar row layout. Every call inflates a
 * new row and ignores convertView, and positions index the same list given to ArrayAdapter, which
 * supplies the count.
 */
package ge.casatrade.gpscontrol.app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ge.casatrade.gpscontrol.R;
import ge.casatrade.gpscontrol.app.events.CodedText;

import java.util.ArrayList;

public class ToolbarSpinnerAdapter extends ArrayAdapter<CodedText> {
    private final ArrayList<CodedText> items;
    private final LayoutInflater inflater;

    public ToolbarSpinnerAdapter(Context _context, ArrayList<CodedText> _items){
        super(_context,R.layout.spinner_row_toolbar, _items);
        items=_items;
        inflater=(LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE );
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // The drop-down uses the same layout that is passed to the superclass constructor.
        return createToolbarView(position, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createWhiteToolbarView(position, parent);
    }

    private View createToolbarView(int position, ViewGroup parent) {
        final View row = inflater.inflate(R.layout.spinner_row_toolbar, parent, false);

        final TextView groupText = row.findViewById(R.id.groupTxt);
        groupText.setText(items.get(position).getText());

        return row;
    }

    /**
     * Matches createToolbarView except for the layout, so both layouts need a TextView with id
     * groupTxt.
     */
    private View createWhiteToolbarView(int position, ViewGroup parent) {
        final View row = inflater.inflate(R.layout.spinner_row_white_toolbar, parent, false);

        final TextView groupText = row.findViewById(R.id.groupTxt);
        groupText.setText(items.get(position).getText());

        return row;
    }
}
