/*
 * Shows the device list as rows with a name, a scheme button and an on/off status button, and
 * filters the rows by name. originalData keeps the full list, and filteredData is what getCount,
 * getItem and getView read; both start as the same list. ItemFilter builds a new list from
 * originalData, and publishResults swaps it into filteredData. Filtering therefore never changes
 * originalData, and a wider search can bring rows back.
 */
package de.dallavo.hinxlageheizung;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class CMIListAdapter extends ArrayAdapter<CMI> implements Filterable {

    OnlineActivity context;
    private ArrayList<CMI> originalData = null;
    private ArrayList<CMI> filteredData = null;
    private ItemFilter mFilter = new ItemFilter();

    public CMIListAdapter(OnlineActivity context, ArrayList<CMI> pCmiList) {
        super(context, 0, pCmiList);
        filteredData = pCmiList;
        originalData = pCmiList;
        this.context = context;
    }

    static class ViewHolder
    {
        TextView text;
    }

    /**
     * Overrides ArrayAdapter's count so the ListView sees only the filtered rows.
     */
    public int getCount() {
        return filteredData.size();
    }

    public CMI getItem(int position) {
        return filteredData.get(position);
    }

    /**
     * The id is the row's position in the current filtered list, so it changes whenever the filter
     * changes.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        CMI cmi = getItem(position);
        // Recycled rows are reused and only a fresh row is inflated, which is why the text,
        // listener and status colour are all set again below.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.cmi_list_element, parent, false);
        }

        // Lookup view for data population
        LinearLayout cmiElementLayout = (LinearLayout) convertView.findViewById(R.id.cmiElementLayout);
        TextView tvName = (TextView) convertView.findViewById(R.id.cmiName);
        Button btnShowScheme = (Button) convertView.findViewById(R.id.showScheme);
        Button statusBtn = (Button) convertView.findViewById(R.id.status);

        // Populate the data into the template view using the data object
        tvName.setText(cmi.name);
        // The listener is replaced each time the row is bound, so a click opens the scheme of the
        // CMI shown now, not one a recycled row showed before.
        btnShowScheme.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.cmiListAktiv = 2;
                context.showScheme(cmi.scheme_url);
            }
        });

        // online true gives a green "AN" button. false, which is also the value when the JSON
        // lacked the key, gives a red "AUS" one.
        if (cmi.online) {
            statusBtn.setBackgroundColor(Color.GREEN);
            statusBtn.setText("AN");
        } else {
            statusBtn.setBackgroundColor(Color.RED);
            statusBtn.setText("AUS");
        }

        // Return the completed view to render on screen
        return convertView;
    }

    public Filter getFilter()
    {
        return mFilter;
    }

    private class ItemFilter extends Filter
    {
        @Override
        protected FilterResults performFiltering(CharSequence constraint)
        {
            // Case-insensitive substring match on the trimmed text: " Hof " becomes "hof" and
            // matches the name "Bauernhof". An empty text matches every name and restores the full
            // list.
            String filterString = constraint.toString().toLowerCase().trim();
            FilterResults results = new FilterResults();
            final ArrayList<CMI> list = originalData;
            int count = list.size();
            // Runs on the filter's worker thread, only reads originalData, and builds a new list
            // instead of editing the one on screen.
            final ArrayList<CMI> nlist = new ArrayList<CMI>(count);

            for (int i = 0; i < count; i++)
            {
                if(list.get(i).name.toLowerCase().contains(filterString)) {
                    nlist.add(list.get(i));
                }
            }
            results.values = nlist;
            results.count = nlist.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results)
        {
            // Runs on the UI thread, replaces the shown list and tells the ListView to redraw.
            filteredData = (ArrayList<CMI>) results.values;
            notifyDataSetChanged();
        }
    }

}
