/*
 * Shows news items as swipeable pages by borrowing row views from an internal NewsListAdapter and
 * restyling them for the pager. The count, the items and data-change notices all go through that
 * list adapter. instantiateItem asks it for a fresh view per page, then adjusts margins,
 * visibility, text size and icon, tags the view with its position and adds it to the container.
 * The page object is the view itself, so isViewFromObject compares identity and destroyItem simply
 * removes the view.
 */
package telsavan.adapters;

import android.support.v4.view.PagerAdapter;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilevex.ViewerApplication;
import com.brilevex.activities.V3HomeActivity;
import com.brilevex.util.ui.FontManager;

import java.util.List;

import telsavan.news.News;
import telsavan.res.Res;

public class NewsPagerAdapter extends PagerAdapter {

    private NewsListAdapter listAdapter;
    private ViewerApplication app;

    public NewsPagerAdapter(ViewerApplication application, V3HomeActivity activity, List<News> newsList, NewsListAdapter.OnActionListener listener) {
        // The list adapter, created here with true as its third argument, holds the news list and
        // receives the listener.
        listAdapter = new NewsListAdapter(activity, newsList,true);
        listAdapter.setListener(listener);
        app = application;
    }

    @Override
    public int getCount() {
        return listAdapter.getCount();
    }

    @Override
    public void notifyDataSetChanged() {
        // The list adapter is notified first, so getCount already reflects the new data when the
        // pager refreshes.
        listAdapter.notifyDataSetChanged();
        super.notifyDataSetChanged();
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager discard and rebuild every page on each data change instead
        // of keeping existing views.
        return POSITION_NONE;
    }

    public List<News> getItems() {
        return listAdapter.getItems();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // A new view is asked for each time with no convertView and no parent, so pages never
        // share views.
        View view = listAdapter.getView(position, null, null);
        view.setBackgroundColor(app.getResources().getColor(Res.ColorRes.white));
        View imageFrame = view.findViewById(Res.IdRes.news_list_item_icon);
        View imageTextFrame = view.findViewById(Res.IdRes.news_list_item_title_container);
        ImageView imageTextView = (ImageView)view.findViewById(Res.IdRes.news_list_item_image_text);
        View dateView = view.findViewById(Res.IdRes.news_list_item_date);
        TextView textView = (TextView)view.findViewById(Res.IdRes.news_list_item_text);
        RelativeLayout newsInfoContents = (RelativeLayout)view.findViewById(Res.IdRes.v3_news_info_contents);
        LinearLayout textFrame = (LinearLayout)view.findViewById(Res.IdRes.news_list_item_text_frame);
        RelativeLayout itemContainer = (RelativeLayout)view.findViewById(Res.IdRes.news_list_item_content_container);
        ImageView share = (ImageView)view.findViewById(Res.IdRes.news_list_item_share);
        TextView title = (TextView)view.findViewById(Res.IdRes.news_list_item_coverage_bottom_title);
        // title, share, itemContainer and imageTextView are null-checked because some item layouts
        // may lack them; the other looked-up views are used unchecked and must exist in every
        // layout the list adapter returns.
        if(title != null) {
            title.setTypeface(FontManager.fontSetBSecond);
        }
        if(share != null) {
            share.setImageResource(Res.DrawableRes.v3_map_news_info_icon_share);
        }
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)newsInfoContents.getLayoutParams();
        // Only the info block's right margin is kept; the other three become 0.
        layoutParams.setMargins(0,0,layoutParams.rightMargin,0);

        RelativeLayout.LayoutParams frameTextParams = (RelativeLayout.LayoutParams)textFrame.getLayoutParams();
        frameTextParams.setMargins(0, app.getResources().getDimensionPixelSize(Res.DimenRes.v3_home_news_pager_margin_top),0,0);

        if(itemContainer != null) {
            RelativeLayout.LayoutParams itemContainerParams = (RelativeLayout.LayoutParams)itemContainer.getLayoutParams();
            itemContainerParams.setMargins(0,0,0,0);
            itemContainer.setPadding(0,0,0,0);
        }

        // item view type 12 gets the coverage text margin and the map icon
        LinearLayout.LayoutParams textParams = (LinearLayout.LayoutParams)textView.getLayoutParams();
        // Item view type 12 gets the coverage text margin; every other type gets the default one.
        int textR = listAdapter.getItemViewType(position) == 12 ?
                app.getResources().getDimensionPixelSize(Res.DimenRes.v3_news_on_map_icon_coverage_text_margin) :
                app.getResources().getDimensionPixelSize(Res.DimenRes.v3_news_on_map_icon_text_margin);
        textParams.setMargins(textR,0,0,0);

        imageFrame.setVisibility(View.GONE);
        imageTextFrame.setVisibility(View.GONE);

        dateView.setVisibility(View.GONE);

        // The text size is read from a string resource and parsed as a float in dp; a non-numeric
        // value throws NumberFormatException.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Float.parseFloat(app.getString(Res.StringRes.v3_home_news_pager_text_size)));
        if(imageTextView != null) {
            imageTextView.setVisibility(View.VISIBLE);
            // The same type check picks the map icon for type 12 and the speed icon for anything
            // else.
            imageTextView.setImageResource(listAdapter.getItemViewType(position) == 12 ?
                    Res.DrawableRes.v3_news_on_map_map_icon : Res.DrawableRes.v3_news_on_map_speed_icon);
        }
        // The page's position is stored on the view as its tag.
        view.setTag(position);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View)object;
        container.removeView(view);
    }
}
