/*
 * Adapter showing rows of callsign and network text from HashMap items; a row's arrow button makes
 * it the single selection. The selection checkbox is updated and made visible only when
 * AppSettings.selectEnabled is set. A click on the arrow button clears every item's "select" flag,
 * sets it on the clicked row, and sends message 7 to the handler given at construction.
 */
package app.addressdialog;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.fenvetia.terksignalfinder.R;

import java.util.ArrayList;
import java.util.HashMap;

import config.AppSettings;

public class OtherListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private ArrayList items;
    private Context context;
    private final String logTag = "OtherListAdapter";
    /**
     * Static, so the last clicked index is shared by all instances.
     */
    private static Integer selectedIndex = -1;
    private Handler handler;

    public OtherListAdapter(Context context, ArrayList items, Handler handler) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        this.handler = handler;
    }

    /**
     * Clearing every flag before setting one keeps at most one item selected.
     */
    private void clearSelection() {
        int numItems = this.items.size() ;

        for (int position=0; position<numItems; position++) {
            HashMap<String, Object> item = (HashMap<String, Object>) items.get(position);
            item.put("select", Boolean.FALSE);
        }
    }

    public int getCount() {
        return this.items.size();
    }

    /**
     * An index outside the list yields null rather than an exception.
     */
    public Object getItem(int position) {
        try {
            return this.items.get(position);
        } catch (Exception e) {
            return null;
        }
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Set by each getView call, so it refers to the row bound most recently.
     */
    OtherViewHolder currentHolder = null;

    private static class OtherViewHolder {
        private TextView callsign;
        private Button arrowButton;
        private TextView networkText;

        private CheckedTextView checkBox;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {


        HashMap<String, Object> item;
        if (convertView == null) {
            currentHolder = new OtherViewHolder();
            convertView = inflater.inflate(R.layout.list_other, parent, false);
            currentHolder.checkBox = (CheckedTextView) convertView.findViewById(R.id.selection);
            currentHolder.checkBox.setTag(position);

            currentHolder.callsign = (TextView) convertView.findViewById(R.id.callsign);
            currentHolder.networkText = (TextView) convertView.findViewById(R.id.network);
            currentHolder.arrowButton = (Button) convertView.findViewById(R.id.rightArrorBtn);
            currentHolder.arrowButton.setOnClickListener(new OtherRowClickListener(position));
            // Refreshed on every bind, so a recycled row's listener reads its current position
            // from the tag.
            currentHolder.arrowButton.setTag(position);
            convertView.setTag(currentHolder);

        } else {
            currentHolder = (OtherViewHolder)convertView.getTag();
            currentHolder.arrowButton.setTag(position);
        }

        item = (HashMap<String, Object>) items.get(position);
        // With the flag off, "select" is not read and the checkbox stays as the layout or a
        // previous bind left it.
        if (AppSettings.selectEnabled == true) {
            currentHolder.checkBox.setChecked((boolean) item.get("select"));
            currentHolder.checkBox.setVisibility(View.VISIBLE);
        }

        currentHolder.callsign.setText((String) item.get("callsign"));
        currentHolder.networkText.setText((String) item.get("network"));

        return convertView;
    }

    class OtherRowClickListener implements View.OnClickListener {
        private int index;

        OtherRowClickListener(int index) {
            this.index = index;
        }

        public void onClick(final View v) {
            // The tag, not the constructor's index, decides which item is selected; for a row last
            // bound at position 4, the tag is 4.
            selectedIndex = (Integer) v.getTag();
            Log.d(logTag, "onClick Index = " + String.valueOf(selectedIndex));
            index = selectedIndex;
            // Rows share one layout, so this matches any row's arrow button.
            if (v.getId() == currentHolder.arrowButton.getId()) {
                clearSelection();
                HashMap<String, Object> item = (HashMap<String, Object>) items.get(index);
                item.put("select", Boolean.TRUE);

                Message message = new Message();
                message.what = 7; // tell the handler that the selection has changed
                handler.sendMessage(message);
            }
        }
    }
}
