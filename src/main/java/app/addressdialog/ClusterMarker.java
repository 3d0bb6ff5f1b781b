package app.addressdialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.fenvetia.terksignalfinder.R;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Groups stations around the first one inside a square of screen pixels. updatePosition rebuilds
 * the marker's position and icon from all members.
 */
public class ClusterMarker
{
   private Context context;
   private ArrayList stations;
   private LatLngBounds bounds;
   private MarkerOptions marker;
   private String label = "";

   /**
    * sizeOfCluster is half the square's side in pixels. With the centre at (100,200) and size 40,
    * the corners are SW (60,240) and NE (140,160).
    */
   public ClusterMarker(Context parentContext, MarkerOptions marker, Projection projection, int sizeOfCluster)
   {
       context = parentContext;
       // updatePosition changes this new MarkerOptions, not the one passed in.
       this.marker = new MarkerOptions();
       stations = new ArrayList<MarkerOptions>(); // keep our own list so we can keep count
       Point mapCenterPoint = projection.toScreenLocation(marker.getPosition());

       // Get the bounds of the cluster based on the specified size
       Point southWestPoint = new Point(mapCenterPoint.x - sizeOfCluster, mapCenterPoint.y + sizeOfCluster); // These point is inversed (y is inversed to latitude)
       LatLng ll = projection.fromScreenLocation(southWestPoint);
       Point northEastPoint  = new Point(mapCenterPoint.x + sizeOfCluster, mapCenterPoint.y - sizeOfCluster); // These point is inversed (y is inversed to latitude)
       LatLng ll2 = projection.fromScreenLocation(northEastPoint);
       // LatLngBounds takes south-west first. Screen y grows downward, so +size gives the southern
       // corner.
       this.bounds = new LatLngBounds(ll, ll2);
       // An anchor of 0.5,0.5 centres the icon on the position.
       this.marker.anchor(0.5f, 0.5f).title(marker.getTitle()).position(marker.getPosition()).icon(marker.getIcon()).snippet(marker.getSnippet());
       stations.add(marker); // keep track of all of the stations in the cluster
   }

    /**
     * Renders the view at its unconstrained natural size. Returns null for a null view or if any
     * step throws.
     */
    public static Bitmap toBitmap(View v) {
        Bitmap viewBitmap = null;
        try {
            if (v != null) {
                v.measure(View.MeasureSpec.makeMeasureSpec(0,
                                View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(0,
                                View.MeasureSpec.UNSPECIFIED));
                v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
                v.buildDrawingCache();
                viewBitmap = v.getDrawingCache();
            }
        } catch (Exception ex) {

        }
        return viewBitmap;
    }

    public void addStation(MarkerOptions marker)
    {
        stations.add(marker); // keep track of stations in the cluster
    }

    public LatLngBounds getBounds()
    {
        return this.bounds;
    }

    public String getLabel() {

        return this.label;
    }

    public MarkerOptions getInfo() {
        return this.marker;
    }

    /**
     * Each snippet is read as "name[text]". The first station's snippet must contain "[" or the
     * marker text lookup throws.
     */
    public View createIconView(int numStations) {
        // Create an iconview from the markerlayout
        LayoutInflater inflater = LayoutInflater.from(context);
        final View iconView = inflater.inflate(R.layout.mymarker, null);
        TextView markerText =  (TextView) iconView.findViewById(R.id.myMarkerText);
        ImageView markerImage =  (ImageView) iconView.findViewById(R.id.myMarkerImage);
        MarkerOptions child;
        // build a label based on the number of station inside
        int count = stations.size();
        // Reset so repeated calls don't append to the old label.
        this.label = "";
        int counter = 0;
        for (counter=0; counter < count; counter++) {
            child = (MarkerOptions) stations.get(counter);
            // Only the text before the first "[" goes into the label, one line per station.
            label += child.getSnippet().split("\\[")[0];
            if (counter < (count-1)) {
                label += "\n"; // append newline if more names will appear in the cluster
            }
        }
        // the marker text is the part of the first station's text inside the brackets
        markerText.setText(((MarkerOptions)stations.get(0)).getSnippet().split("\\[")[1].split("\\]")[0]);
        markerText.setGravity(Gravity.CENTER);
        markerImage.setBackgroundResource(R.drawable.txpin2);
        return iconView;
    }

    /**
     * Two stations at (40.0,-74.0) and (41.0,-75.0) place the marker at (40.5,-74.5).
     */
    public void updatePosition() {
        double latitudeSum = 0.0;
        double longitudeSum = 0.0;
        MarkerOptions child;
        int numStations = stations.size(); // get the current count of stations located within the bounds of this cluster
        // Never zero, because the constructor always adds a station.
        if (numStations == 1) { // only one so use its position
            this.marker.position(new LatLng(((MarkerOptions) stations.get(0)).getPosition().latitude, ((MarkerOptions) stations.get(0)).getPosition().longitude));
        } else { // more than one so average the positions of every station in the cluster
            Iterator<MarkerOptions> iter = (Iterator<MarkerOptions>) stations.iterator();
            while (iter.hasNext()) {
                child = iter.next();
                latitudeSum += child.getPosition().latitude;
                longitudeSum += child.getPosition().longitude;
            }
            this.marker.position(new LatLng((latitudeSum / (double) numStations), (longitudeSum / (double) numStations)));
        }
        Bitmap b = toBitmap(createIconView(numStations));
        this.marker.icon(BitmapDescriptorFactory.fromBitmap(b)); // use the rendered view as the marker icon
    }
}
