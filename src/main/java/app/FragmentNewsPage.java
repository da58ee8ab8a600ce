/*
 * Shows one news article on its own page. newInstance stores the item as a JSON string in the
 * arguments; onCreateView parses it with Gson and mUpdatePage fills the title, elapsed time,
 * source, body, image, toolbar and buttons. The host must implement FragmentNewsPageInterface,
 * which is told about back navigation, opened articles and shares.
 */
package app;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jalrovan.worldstockmarket.gf.R;

import java.text.DateFormat;
import java.util.Date;
import java.util.Objects;

import net.VUtils;

import rss.RSSItem;

import vlib.EmptyImageGetter;
import vlib.GlideImageGetter;
import vlib.MyTagHandler;

public class FragmentNewsPage extends Fragment {

    private static final String ARG_RSSITEM = ".rss_item";

    private FragmentNewsPageInterface mListener;
    /**
     * Overwritten in onCreateView with the display density truncated to an int, for example 2.75
     * becomes 2.
     */
    private int densityDpi = 2;


    public FragmentNewsPage() {

    }

    public static FragmentNewsPage newInstance(String rssItem) {
        FragmentNewsPage fragment = new FragmentNewsPage();
        Bundle args = new Bundle();
        args.putString(ARG_RSSITEM, rssItem);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FragmentNewsPageInterface) {
            mListener = (FragmentNewsPageInterface) context;
        } else {
            // Attaching to a host without the interface fails at once instead of silently dropping
            // callbacks.
            throw new RuntimeException(context.toString() + " must implement OnFragmentWatchListInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        mListener = null;
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        densityDpi = (int) (getResources().getDisplayMetrics().density);

        View view = inflater.inflate(R.layout.news_details_page, container, false);
        // The JSON must come from newInstance; when it is missing, or Gson yields null, the bare
        // layout is returned unfilled.
        String rssItemStr = getArguments().getString(ARG_RSSITEM);

        if (rssItemStr == null) return view;

        // Dates in the JSON are parsed in the full date style, so they must be written in that
        // same style to round-trip.
        Gson gson = new GsonBuilder()
                .setDateFormat(DateFormat.FULL)
                .create();

        RSSItem rssItem = gson.fromJson(rssItemStr, RSSItem.class);

        if (rssItem == null) return view;

        mUpdatePage(getActivity(), view, rssItem);

        return view;
    }


    private void mUpdatePage(Context context, View view, final RSSItem rssItem) {
        // Title
        TextView card_title = view.findViewById(R.id.card_title);
        Spanned titleSpanned = Html.fromHtml(rssItem.title);
        card_title.setText(titleSpanned);

        // Days
        String time_elapsed="";
        Date now = new Date();
        long duration, hr_temp;
        if (rssItem.ddate != null) {
            // Minutes between now and the article date. Under 60 shows minutes, under 24 hours
            // shows hours, otherwise whole days: 90 minutes gives "1 Hour ago", 3000 minutes gives
            // 50 hours and then "2 Days ago". A null date leaves the text empty.
            duration = (now.getTime()-rssItem.ddate.getTime())/(1000*60);
            if (duration < 60) {
                time_elapsed = duration+" Minutes ago";
            } else {
                hr_temp = duration/60;
                if (hr_temp<24) {
                    time_elapsed = hr_temp+" Hour";
                    if (hr_temp > 1) time_elapsed += "s";
                    time_elapsed += " ago";
                } else {
                    hr_temp = hr_temp/24; // Days
                    time_elapsed = hr_temp + " Day";
                    if (hr_temp>1) time_elapsed += "s";
                    time_elapsed += " ago";
                }
            }
        }

        TextView card_source_time_elapsed = view.findViewById(R.id.card_source_time_elapsed);
        card_source_time_elapsed.setText(time_elapsed);

        if (rssItem.source != null && !rssItem.source.isEmpty()) {
            TextView card_source = view.findViewById(R.id.card_source);
            card_source.setText(rssItem.source);
        } else {
            // Without a source the elapsed-time view is hidden too, yet it keeps its space because
            // it is INVISIBLE, not GONE.
            card_source_time_elapsed.setVisibility(View.INVISIBLE);
        }

        // Description
        TextView card_text = view.findViewById(R.id.card_text);
        // Prefers the full article body, with images loaded through Glide and extra tags handled
        // by MyTagHandler, then the HTML description with images replaced by EmptyImageGetter,
        // then the plain-text description.
        if (!TextUtils.isEmpty(rssItem.articleBody)) {
            Spanned articleBody = HtmlCompat.fromHtml(rssItem.articleBody, HtmlCompat.FROM_HTML_MODE_LEGACY,
                    new GlideImageGetter(card_text.getContext(), card_text), new MyTagHandler());
            card_text.setText(articleBody);
        } else if (!TextUtils.isEmpty(rssItem.description)) {
            Spanned description = Html.fromHtml(rssItem.description, new EmptyImageGetter(), null);
            card_text.setText(description);
        } else {
            card_text.setText(rssItem.txtDescription);
        }

        // Image
        if (rssItem.imgUrl != null && !rssItem.imgUrl.isEmpty()) {
            ImageView backdrop = view.findViewById(R.id.backdrop);

            // getDimension already returns pixels, and multiplying by the truncated density
            // enlarges it again. Example: 80 px at density 2 gives 160 px, square, with corners
            // rounded by 16 px, a tenth of the side.
            int imgLen = (int) (densityDpi * getResources().getDimension(R.dimen.list_item_thumbnail_size));
            Glide.with(getContext()).load(rssItem.imgUrl)
                    .transform(
                            new CenterCrop(),
                            new RoundedCorners((int)(imgLen * 0.1))
                    )
                    .override(imgLen, imgLen).diskCacheStrategy(DiskCacheStrategy.ALL).into(backdrop);
        }

        // Toolbar
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        // The cast means the host must be an AppCompatActivity.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.setSupportActionBar(toolbar);

        try {
            activity.setTitle(titleSpanned);
            // A missing action bar throws here, and the error is only printed.
            Objects.requireNonNull(activity.getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) mListener.onNavigationBack();
            }
        });

        // Go article button
        AppCompatButton go_button = view.findViewById(R.id.news_details_page_button_go_article);
        go_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The feed link goes through VUtils.getUrlFromLink before being opened.
                // onArticleVisited fires only after an activity was found to open it.
                String baseUrl = VUtils.getUrlFromLink(rssItem.link);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(baseUrl));
                try {
                    startActivity(intent);
                    if (mListener != null) mListener.onArticleVisited();
                }
                catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });

        // Share article button
        FloatingActionButton fabShareArticle = view.findViewById(R.id.fab_action_share);
        fabShareArticle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareArticle(rssItem);
            }
        });

    }


    private void shareArticle(RSSItem rssItem) {
        String linkToShare = rssItem.link;
        // Appended to the shared message on its own line, after the title, the article link and a
        // tagline.
        String appLink = "https://share.example/app";
        String title = rssItem.title;
        String msg = title + "\n" + linkToShare + "\n - via World Stock Market\n" +
                appLink;

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("text/*");
        shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        // setFlags replaces any flags set before.
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        try {
            startActivity(Intent.createChooser(shareIntent, "Complete Action Using"));
            // Reports a share once the chooser opens, whether or not the user finishes sharing.
            if (mListener != null) mListener.onArticleShared();
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }


    /**
     * Callbacks the host activity must implement; onAttach refuses any other host.
     */
    public interface FragmentNewsPageInterface {
        void onArticleVisited();
        void onArticleShared();
        void onNavigationBack();
    }
}
