/*
 * Backs a sticky-header country list in which each row shows a LocationInfo's country name in
 * upper case. Rows are grouped under a header that shows their region's name. The sticky list
 * calls getHeaderId to decide which rows share a header, and getHeaderView to draw it. Both
 * methods read the item's region id. Row views and header views are each reused through a holder
 * stored in the view's tag.
 */
package telsavan.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import com.brilevex.util.RegionNames;
import com.brilevex.util.ui.FontManager;

import java.util.List;

import telsavan.model.LocationInfo;
import telsavan.resources.Res;

public class CountryListAdapter extends ArrayAdapter<LocationInfo> implements
        StickyListHeadersAdapter {

    private Context context;

    /**
     * Obtained once from the system service and shared by row and header inflation.
     */
    private LayoutInflater inflater;

    public CountryListAdapter(Context context, List<LocationInfo> objects) {
        super(context, Res.LayoutRes.v3_slide_menu_country_list_item, objects);

        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CountryViewHolder holder = null;

        if (convertView == null) {
            convertView = inflater.inflate(
                    Res.LayoutRes.v3_slide_menu_country_list_item, null);

            holder = new CountryViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (CountryViewHolder) convertView.getTag();
        }

        holder.bind(getItem(position));

        return convertView;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        // A new header is inflated only when there is no view to recycle; a recycled header only
        // gets new text.
        RegionViewHolder holder = null;
        if (convertView == null) {
            holder = new RegionViewHolder();
            // Inflating against parent with attachToRoot false gives the header its layout params,
            // while the sticky list adds the view itself.
            convertView = inflater
                    .inflate(Res.LayoutRes.v3_slide_menu_title_country_region_layout,
                            parent, false);
            holder.regionTitle = (TextView) convertView
                    .findViewById(Res.IdRes.slide_menu_region_title);

            holder.regionTitle.setTypeface(FontManager.fontSetBFirst);
            convertView.setTag(holder);
        } else {
            holder = (RegionViewHolder) convertView.getTag();
        }
        // header text is the name of the item's region
        String headerText = context.getString(RegionNames.getRegionNameResource(getItem(position)
                .getIdRegion()));
        holder.regionTitle.setText(headerText.toUpperCase());
        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        // items of the same region share a header, so the id is derived from the region id
        long res = 0;
        // A null region id throws here, so every item must carry one.
        String idRegion = getItem(position).getIdRegion();
        // The id is the sum of the region id's character codes. For example, "EU" gives 69 + 85 =
        // 154, and an empty id gives 0.
        for (int i = 0; i < idRegion.length(); i++) {
            res += idRegion.charAt(i);
        }
        return res;
    }

    private class RegionViewHolder {
        TextView regionTitle;
    }

    /**
     * Caches the name TextView and sets its font once per inflated row.
     */
    private class CountryViewHolder {

        private TextView countryName;

        public CountryViewHolder(View itemView) {
            countryName = (TextView) itemView.findViewById(Res.IdRes.slidemenu_country_list_item_name);

            countryName.setTypeface(FontManager.fontSetBFourth);
        }

        /**
         * getNameCountry must not be null, since toUpperCase is called on it.
         */
        public void bind(LocationInfo locationinfo) {
            countryName.setText(locationinfo.getNameCountry().toUpperCase());
        }
    }

}
