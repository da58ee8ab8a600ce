/*
 * Shows the detail page for one news item that arrives as a JSON string in the fragment's
 * arguments. onCreateView parses it with Gson into a Y7NewsItem and hands it to mUpdatePage.
 * mUpdatePage fills the title, elapsed time, source, HTML summary with inline images and backdrop
 * thumbnail. It also installs the layout's toolbar as the host activity's action bar and wires the
 * article and share buttons. Those button handlers capture the same parsed item, so they act on
 * the item that was shown.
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
import android.text.format.DateUtils;
import android.util.Log;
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
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.jalrovan.worldstockmarket.gf.R;

import net.Y7NewsItem;

import vlib.GlideImageGetter;
import vlib.MyTagHandler;
import vlib.WsmLinkMovementMethod;

public class FragmentNewsY7Page extends Fragment {
    private static final String TAG = "SP/wsm/FragNewsY7Page";

    /**
     * Arguments key under which newInstance stores the item JSON and from which onCreateView reads
     * it back.
     */
    private static final String ARG_RSSITEM = ".rss_item";


    /**
     * The string must be Gson-compatible JSON for Y7NewsItem. It travels in the fragment
     * arguments, so it is still available when the framework recreates the fragment.
     */
    public static FragmentNewsY7Page newInstance(String item) {
        FragmentNewsY7Page f = new FragmentNewsY7Page();
        Bundle arg = new Bundle();
        arg.putString(ARG_RSSITEM, item);
        f.setArguments(arg);
        return f;
    }


    @Override
    public void onAttach(Context ctx) {
        super.onAttach(ctx);
    }


    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;


        view = inflater.inflate(R.layout.news_details_page, container, false);
        // Arguments are read without a null check, so this fragment must be created through
        // newInstance.
        Bundle arg = getArguments();
        String sitem = arg.getString(ARG_RSSITEM);
        // With no item string, the inflated layout is returned unfilled.
        if (sitem == null) {
            return view;
        }
        Gson gson = new Gson();
        Y7NewsItem item = gson.fromJson(sitem,Y7NewsItem.class);
        // Gson yields null for input such as an empty string; the page is then left blank rather
        // than filled with partial data.
        if (item == null ) {
            return view;
        }
        mUpdatePage(getActivity(), view, item);
        return view;

    }


    private void mUpdatePage(
            Context ctx,
            View view,
            final Y7NewsItem item
    ) {

        TextView tv;

        tv = view.findViewById(R.id.card_title);
        // The parsed title is reused below as the activity title.
        Spanned spannedText = Html.fromHtml(item.title);
        tv.setText(spannedText);

        // The relative span string ("x minutes ago") replaces the date/time string
        String relTime = "";
        try {
            relTime = DateUtils.getRelativeDateTimeString(
                    ctx,
                    (item.providerPublishTime) * 1000L,
                    DateUtils.MINUTE_IN_MILLIS,
                    DateUtils.WEEK_IN_MILLIS,
                    0).toString();
            // providerPublishTime is in seconds and is scaled to milliseconds; the L suffix keeps
            // the product in long arithmetic. For example, 1,700,000,000 becomes
            // 1,700,000,000,000, which an int could not hold. The span is measured against the
            // current time.
            relTime = DateUtils.getRelativeTimeSpanString(
                    (item.providerPublishTime) * 1000L).toString();
        } catch (Exception e) {
            Log.e(TAG, "" + e.toString());
        }
        TextView cardSourceTimeElapsed = view.findViewById(R.id.card_source_time_elapsed);
        cardSourceTimeElapsed.setText(relTime);


        TextView cardSource = view.findViewById(R.id.card_source);
        cardSource.setText(HtmlCompat.fromHtml(item.providerName,
                HtmlCompat.FROM_HTML_MODE_LEGACY));

        TextView cardSummary = (TextView) view.findViewById(R.id.card_text);
        String contentMedia = item.summary;
        // GlideImageGetter loads images referenced by <img> tags into the summary TextView, and
        // MyTagHandler receives the tags HtmlCompat does not handle itself.
        cardSummary.setText(HtmlCompat.fromHtml(contentMedia, HtmlCompat.FROM_HTML_MODE_LEGACY,
                new GlideImageGetter(cardSummary.getContext(), cardSummary),
                new MyTagHandler()));
        // The listener returns false for every link and does nothing else; what that result means
        // is decided by WsmLinkMovementMethod.
        cardSummary.setMovementMethod(new WsmLinkMovementMethod(new WsmLinkMovementMethod.OnLinkClickedListner() {
            @Override
            public boolean onLinkClicked(String link) {
                return false;
            }
        }));


        // Without a thumbnail the backdrop keeps whatever the layout gives it; with one, Glide
        // decodes it as a bitmap and center-crops it to fill the view.
        if (!TextUtils.isEmpty(item.thumbnail)) {
            ImageView backdrop = (ImageView) view.findViewById(R.id.backdrop);
            Glide.with(backdrop.getContext())
                    .asBitmap()
                    .load(item.thumbnail)
                    .centerCrop()
                    .into(backdrop);
        }


        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        // The cast requires the host to be an AppCompatActivity, otherwise it throws
        // ClassCastException.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.setSupportActionBar(toolbar);
        // getSupportActionBar may return null; the resulting NullPointerException is caught so the
        // rest of the page is still wired.
        try {
            // noinspection ConstantConditions
            activity.setTitle(spannedText);
            // noinspection ConstantConditions
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }


        // The toolbar's navigation button finishes the whole host activity.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });

        {

            AppCompatButton btn;

            btn = view.findViewById(R.id.news_details_page_button_go_article);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Parse or launch failures, for example ActivityNotFoundException when nothing
                    // handles the URL, are only logged.
                    try {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.url));
                        startActivity(browserIntent);
                    } catch (Exception e) {
                        Log.e(TAG, "" + e.toString());
                    }
                }
            });
        }


        FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.fab_action_share);
        fab.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        shareArticle(item);
                    }
                }
        );

    }

    /**
     * Sends the article as plain text: the title converted from HTML, the article URL and a fixed
     * sign-off, one per line. The title also becomes the subject. A chooser is shown so the user
     * picks the receiving app.
     */
    private void shareArticle(final Y7NewsItem item) {

        String sShareText = "";
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("text/*");

        Spanned title=Html.fromHtml(item.title);
        String urlString = item.url;
        // Concatenating the Spanned title calls its toString, so any HTML styling is dropped and
        // only the text is shared.
        sShareText = title + "\n"
                + urlString + "\n"
                + " - via World Stock Market\nhttps://links.example/stockapp";
        shareIntent.putExtra(Intent.EXTRA_TEXT, sShareText);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT,title);
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        try {
            // If no app can take the chooser, the exception is printed and nothing else happens.
            startActivity(Intent.createChooser(shareIntent,"Complete Action Using"));
        } catch (ActivityNotFoundException ex) {
            ex.printStackTrace();
        }


    }


}
