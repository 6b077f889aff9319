/*
 * Lists drawer entries as a label plus an icon. getView reuses convertView when one is given,
 * creates a DrawerViewHolder once per row view and stores it as the tag. Then bind sets the label
 * from the adapter's items and the icon from iconResIds at the same position. The label list and
 * the icon arrays are parallel, so the arrays need an entry for every label.
 */
package telsavan.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilevex.util.ui.FontManager;

import java.util.ArrayList;
import java.util.List;

import telsavan.res.Res;

public class DrawerAdapter extends ArrayAdapter<String> {
    private List<String> labels;
    private List<String> unusedLabels;
    private int[] iconIds;
    private int[] iconIdsCopy;
    private int[] iconResIds;
    private Context context;
    private LayoutInflater inflater;

    public DrawerAdapter(Context context, List<String> labels, int[] iconIds , int[] icons) {
        super(context, Res.LayoutRes.v3_drawer_item, labels);

        // The application context is kept rather than the context passed in.
        this.context = context.getApplicationContext();
        this.labels = labels;
        this.iconIds = iconIds;
        this.iconIdsCopy = iconIds;
        this.iconResIds = icons;

        unusedLabels = new ArrayList<String>();
        unusedLabels.addAll(labels);

        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return super.getCount();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated against the parent with attachToRoot false, so the parent's layout params
            // apply while the list itself adds the view.
            convertView = inflater.inflate(Res.LayoutRes.v3_drawer_item, parent, false);
        }

        DrawerViewHolder holder = (DrawerViewHolder)convertView.getTag();
        if (holder == null) {
            holder = new DrawerViewHolder(convertView);
            convertView.setTag(holder);
        }

        holder.bind(getItem(position), position);

        return convertView;
    }

    /**
     * Reads the array passed as iconIds to the constructor, not the drawable array used in bind.
     */
    public int getIconResId(int position) {
        return iconIds[position];
    }

    private class DrawerViewHolder {

        private TextView titleView;
        private ImageView iconView;

        public DrawerViewHolder(View convertView) {
            titleView = (TextView)convertView.findViewById(Res.IdRes.drawer_item_text);
            iconView = (ImageView) convertView.findViewById(Res.IdRes.drawer_item_icon);
            titleView.setTypeface(FontManager.fontSetBSecond);
        }

        public void bind(String itemText, int position) {
            titleView.setText(itemText);
            // position indexes iconResIds directly, so that array must have an entry for every
            // label.
            iconView.setImageDrawable(getContext().getResources().getDrawable(iconResIds[position]));
        }
    }

}
