/*
 * Fills the rows of a slide-menu carrier list, one row per CarrierOverlay, with the carrier name
 * in upper case and a badge for each technology the overlay has. Row views are reused, and a
 * holder kept in each view's tag caches its TextViews. bind looks up the Carrier for each
 * technology key: a missing one hides its badge, and a present one is highlighted only when it
 * matches the carrier currently selected for coverage in ApiRequest. Tapping a shown badge
 * refreshes the list and passes that Carrier to the listener given at construction. Every bind and
 * every badge setup opens its own ApiRequest and closes it in a finally block.
 */
package telsavan.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.brilevex.common.BrilevexApplication;
import com.brilevex.util.ui.FontManager;

import java.util.List;

import telsavan.common.TestType;
import telsavan.model.ApiRequest;
import telsavan.model.Carrier;
import telsavan.model.CarrierOverlay;
import telsavan.resources.Res;

public class CarrierListAdapter extends ArrayAdapter<CarrierOverlay> {

    private Context context;

    private BrilevexApplication app;

    /**
     * Receives the Carrier behind a tapped badge; it is called from each badge's click handler.
     */
    private TechnologySelectedListener listener;

    public CarrierListAdapter(Context context, List<CarrierOverlay> objects, BrilevexApplication app, TechnologySelectedListener listener) {
        super(context, Res.LayoutRes.v3_slide_menu_carrier_list_item, objects);
        this.context = context;
        this.app = app;
        this.listener = listener;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // When convertView is null, a row is inflated and its holder stored in the tag. Otherwise
        // the recycled row's holder is fetched, so findViewById runs only once per inflated row.
        CarrierViewHolder holder = null;

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(Res.LayoutRes.v3_slide_menu_carrier_list_item,
                    null);

            holder = new CarrierViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (CarrierViewHolder) convertView.getTag();
        }

        // Binding runs on every call because a recycled row still shows the badges and click
        // handlers of the item it held before.
        holder.bind(getItem(position),convertView.getContext());

        return convertView;
    }

    private class CarrierViewHolder {

        private TextView carrierName;

        private TextView carrier3g;

        private TextView carrier3point75g;

        private TextView carrier4g;

        private TextView carrierLteca;

        private TextView carrierWimax;

        private TextView carrierWifi;

        public CarrierViewHolder(View itemView) {

            carrierName = (TextView) itemView.findViewById(Res.IdRes.slidemenu_list_item_carrier_name);

            carrier3g = (TextView) itemView.findViewById(Res.IdRes.slidemenu_list_item_carrier_3g);

            carrier3point75g = (TextView) itemView.findViewById(Res.IdRes.slidemenu_list_item_carrier_3point75g);

            carrier4g = (TextView) itemView.findViewById(Res.IdRes.slidemenu_list_item_carrier_4g);

            carrierLteca = (TextView) itemView.findViewById(Res.IdRes.slidemenu_list_item_carrier_lteca);

            carrierWimax = (TextView) itemView.findViewById(Res.IdRes.slidemenu_list_item_carrier_wimax);
            carrierWifi = (TextView) itemView.findViewById(Res.IdRes.slidemenu_list_item_carrier_wifi);

            carrierName.setTypeface(FontManager.fontSetBFourth);

            carrier3g.setTypeface(FontManager.fontSetBFourth);

            carrier3point75g.setTypeface(FontManager.fontSetBFourth);

            carrier4g.setTypeface(FontManager.fontSetBFourth);

            carrierWimax.setTypeface(FontManager.fontSetBFourth);

            carrierWifi.setTypeface(FontManager.fontSetBFourth);
        }

        public void bind(CarrierOverlay carrier, final Context context) {

            // getCarrierName must not return null here, or toUpperCase throws before any badge is
            // set.
            carrierName.setText(carrier.getCarrierName().toUpperCase());

            ApiRequest api = new ApiRequest(app);

            try {
                TestType testType = api.getCurrentSelection().testType;

                // The first badge prefers the gsm entry and falls back to cdma only when the
                // overlay has no gsm Carrier.
                Carrier c3g = carrier.findByTechnology("gsm");

                if (c3g == null) {
                    c3g = carrier.findByTechnology("cdma");
                }

                Carrier c3point7g = carrier.findByTechnology("hspap");
                Carrier c4g = carrier.findByTechnology("lte");
                Carrier cLteca = carrier.findByTechnology("lteca");
                Carrier wimax = carrier.findByTechnology("wimax");
                Carrier wifi = carrier.findByTechnology("wifi");

                // The last argument picks black text for a highlighted badge. The first two badges
                // use black, and the others use white on their selected backgrounds.
                setupTechnologyView(carrier3g, c3g, Res.DrawableRes.v3_slidemenu_carrier_3g_bg, true);

                setupTechnologyView(carrier3point75g, c3point7g, Res.DrawableRes.v3_slidemenu_carrier_3g_bg, true);

                setupTechnologyView(carrier4g, c4g, Res.DrawableRes.v3_slidemenu_carrier_4g_bg, false);

                setupTechnologyView(carrierLteca, cLteca, Res.DrawableRes.v3_slidemenu_carrier_4g_bg, false);

                setupTechnologyView(carrierWimax, wimax, Res.DrawableRes.v3_slidemenu_carrier_4g_bg, false);

                setupTechnologyView(carrierWifi, wifi, Res.DrawableRes.v3_slidemenu_carrier_wifi_bg, false);

            } finally {
                // Closing in finally releases the request even when a lookup throws.
                api.close();
            }
        }

        private void setupTechnologyView(TextView tv, final Carrier carrier, int bgRes, boolean textblack) {
            ApiRequest api = new ApiRequest(app);

            try {
                // The selection is always read for TestType.COVERAGE. A badge with a Carrier
                // assumes this returns non-null, because its fields are dereferenced below.
                Carrier selectedCarrier = api.getSelectedCarrier(api
                        .getCurrentSelection(), TestType.COVERAGE);

                if (carrier != null) {
                    tv.setVisibility(View.VISIBLE);

                    // Both the id and the technology string must match. For example, a Carrier
                    // with the selected id but technology "lteca" while "lte" is selected gets the
                    // disabled background.
                    if (carrier.carrierId == selectedCarrier.carrierId
                            && carrier.technology.equals(selectedCarrier.technology)) {
                        tv.setBackgroundResource(bgRes);
                        tv.setTextColor(context.getResources().getColor(textblack ? Res.ColorRes.black : Res.ColorRes.white));

                    } else {
                        tv.setBackgroundResource(Res.DrawableRes.v3_slidemenu_carrier_disable_bg);
                        tv.setTextColor(context.getResources().getColor(Res.ColorRes.white));
                    }

                    tv.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // notifyDataSetChanged only schedules a redraw, so rows are rebound in
                            // a later layout pass, after onSelected has run.
                            notifyDataSetChanged();
                            listener.onSelected(carrier);
                        }
                    });

                } else {
                    // GONE removes the badge from the layout entirely, so the remaining badges
                    // close the gap.
                    tv.setVisibility(View.GONE);
                }
            } finally {
                api.close();
            }
        }
    }

    /**
     * Implemented by the list's owner to react when a technology badge is tapped.
     */
    public static interface TechnologySelectedListener {

        public void onSelected(Carrier c);
    }
}
