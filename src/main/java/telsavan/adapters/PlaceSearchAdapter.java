/*
 * Lists geocoder Address results as single-line text rows. getView inflates a row only when no
 * convertView is given, attaching an AddressViewHolder as its tag; bind then joins the address
 * lines into one string.
 */
package telsavan.adapters;

import android.content.Context;
import android.location.Address;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.brilevex.util.ui.FontManager;

import java.util.List;

import telsavan.res.Res;

public class PlaceSearchAdapter extends ArrayAdapter<Address> {


    public PlaceSearchAdapter(Context context, List<Address> addresses) {
        super(context, Res.LayoutRes.v3_slide_menu_country_list_item, addresses);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // This row layout differs from the one passed to the super constructor; getView uses
            // only this one.
            convertView = LayoutInflater.from(getContext()).inflate(Res.LayoutRes.v3_search_place_list_item, null);
            AddressViewHolder holder = new AddressViewHolder(convertView);
            convertView.setTag(holder);
        }
        AddressViewHolder holder = (AddressViewHolder)convertView.getTag();

        holder.bind(getItem(position));

        return convertView;
    }

    private class AddressViewHolder {
        private TextView nameView;

        public AddressViewHolder(View convertView) {
            nameView = (TextView) convertView.findViewById(Res.IdRes.search_place_list_item_name);
            nameView.setTypeface(FontManager.fontSetBFourth);
        }

        public void bind(Address address) {
            String addressString = "";
            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                addressString += address.getAddressLine(i);
                if (i != address.getMaxAddressLineIndex()) {
                    addressString += ", ";
                }

            }

            nameView.setText(addressString);
        }
    }
}
