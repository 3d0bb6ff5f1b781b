/*
 * Adapter for a list of network rows. Each row is backed by a HashMap with "network" and "select"
 * entries, and a row's arrow button makes it the single selection. getView binds the text and the
 * checkbox state; for a known network name it also sets an icon and records that icon's resource
 * id in the item under "pic". A click on the arrow button marks only that row's item as selected
 * and sends message 7 to the handler passed in.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvetia.terksignalfinder.R;

import java.util.ArrayList;
import java.util.HashMap;

public class MajorListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private ArrayList items;
    private Context context;
    private final String logTag = "MajorListAdapter";
    /**
     * Names must match the item's "network" value exactly, trailing space included, and the icon
     * at the same index is used; for example, "NBC " maps to index 3.
     */
    String[] networkNames     = { "ABC ", "CBS ", "FOX ", "NBC ", "PBS " };
    int[]    networkIcons  =
            {
                    R.drawable.abc01,
                    R.drawable.cbs01,
                    R.drawable.fox02,
                    R.drawable.nbc03,
                    R.drawable.pbs01,
            };
    /**
     * Static, so the last clicked index is shared by all instances of this adapter.
     */
    private static Integer selectedIndex = -1;
    private Handler handler;

    public MajorListAdapter(Context context, ArrayList items, Handler handler) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        this.handler = handler;
    }

    /**
     * Resets every item to unselected, so setting one afterwards leaves exactly one selected.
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
     * Returns null instead of throwing for a position outside the list.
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
     * Holder of the most recently bound row; click handling compares against its arrow button id.
     */
    MajorViewHolder currentHolder = null;

    private static class MajorViewHolder {
        private Button arrowButton;
        private TextView networkText;
        private ImageView networkPic;
        private CheckedTextView checkBox;

    }

    public View getView(final int position, View convertView, ViewGroup parent) {


        HashMap<String, Object> item;
        if (convertView == null) {
            currentHolder = new MajorViewHolder();
            convertView = inflater.inflate(R.layout.list_major, parent, false);
            currentHolder.checkBox = (CheckedTextView) convertView.findViewById(R.id.selection);
            currentHolder.checkBox.setTag(position);

            currentHolder.networkText = (TextView) convertView.findViewById(R.id.network);
            currentHolder.networkPic = (ImageView) convertView.findViewById(R.id.network_pic);
            currentHolder.arrowButton = (Button) convertView.findViewById(R.id.network_rightArrorBtn);
            currentHolder.arrowButton.setOnClickListener(new MajorRowClickListener(position));
            // The click listener reads this tag, which is refreshed on every bind, recycled views
            // included. On click it overwrites the position captured by the listener's
            // constructor.
            currentHolder.arrowButton.setTag(position);
            convertView.setTag(currentHolder);

        } else {
            currentHolder = (MajorViewHolder)convertView.getTag();
            currentHolder.arrowButton.setTag(position);
        }

        item = (HashMap<String, Object>) items.get(position);
        // Every item must hold a Boolean under "select"; the cast unboxes it.
        currentHolder.checkBox.setChecked((boolean) item.get("select"));

        currentHolder.networkText.setText((String) item.get("network"));
        String entry = (String) item.get("network");
        for (int i=0, len=networkNames.length; i < len; i++) {
            if (entry.equals(networkNames[i])) {
                item.put("pic", Integer.toString(networkIcons[i]));
                currentHolder.networkPic.setImageResource(networkIcons[i]);
                break;
            }
        }

        return convertView;
    }

    class MajorRowClickListener implements View.OnClickListener {
        private int index;

        MajorRowClickListener(int index) {
            this.index = index;
        }

        public void onClick(final View v) {
            selectedIndex = (Integer) v.getTag();
            Log.d(logTag, "onClick Index = " + String.valueOf(selectedIndex));
            index = selectedIndex;
            // All rows come from the same layout, so any row's arrow button has the same id as
            // currentHolder's.
            if (v.getId() == currentHolder.arrowButton.getId()) {
                clearSelection();
                HashMap<String, Object> item = (HashMap<String, Object>) items.get(index);
                item.put("select", Boolean.TRUE);

                Message message = new Message();
                message.what = 7;  // tell the handler that the selection has changed
                handler.sendMessage(message);
            }
        }
    }
}
