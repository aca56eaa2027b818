/*
 * Shows setups in a single-choice list with two kinds of row. Remote setups get a custom row with
 * title, author, star rating and rating hint. Every other setup is handed to super.getView.
 * getViewTypeCount and getItemViewType keep the two kinds in separate recycle pools, which is what
 * lets getView cast a recycled remote row's tag to ViewHolder.
 */
package ru.daltalia.nfsworldperfparts.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.List;

import ru.daltalia.adapter.BaseArrayAdapter;
import ru.daltalia.nfsworldperfparts.R;
import ru.daltalia.nfsworldperfparts.model.Setup;

public class SetupAdapter extends BaseArrayAdapter<Setup>
{
    private LayoutInflater mInflater = null;

    private void doInit(Context context)
    {
        mInflater = LayoutInflater.from(context);
    }

    public SetupAdapter(Context context)
    {
        // The layout id goes to the base class. Only rows for non-remote setups are built by
        // super.getView; remote rows inflate their own layout below.
        super(context, R.layout.list_item_single_choice_activated);
        doInit(context);
    }

    public SetupAdapter(Context context, List<Setup> listSetup)
    {
        super(context, R.layout.list_item_single_choice_activated, listSetup);
        doInit(context);
    }

    public SetupAdapter(Context context, Setup[] arraySetup)
    {
        super(context, R.layout.list_item_single_choice_activated, arraySetup);
        doInit(context);
    }

    /**
     * Child views of a remote-setup row, cached in the row's tag.
     */
    private static class ViewHolder
    {
        private TextView mTitle = null;
        private TextView mAuthor = null;
        private RatingBar mRatingStars = null;
        private TextView mRatingHint = null;
    }

    /**
     * Remote and other setups use different rows, so the list recycles each kind apart.
     */
    @Override
    public int getViewTypeCount()
    {
        return 2;
    }

    @Override
    public int getItemViewType(int position)
    {
        // The result is 0 or 1, inside the range 0 to getViewTypeCount()-1 that the list requires.
        // For example, a remote setup gets type 1, so the convertView it receives is a row
        // inflated earlier in the remote branch.
        return getItem(position).getIsRemote() ? 1 : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        Setup setup = getItem(position);

        if (setup.getIsRemote())
        {
            View view = convertView;
            ViewHolder holder;

            if (view == null)
            {
                // Inflated without attaching; the parent only supplies layout params.
                view = mInflater.inflate(R.layout.list_setup_single_choice_activated,
                    parent, false);

                holder = new ViewHolder();

                holder.mTitle = (TextView)view.findViewById(R.id.textViewSetupTitle);
                holder.mAuthor = (TextView)view.findViewById(R.id.textViewSetupAuthor);
                holder.mRatingStars = (RatingBar)view.findViewById(R.id.ratingBarSetupRatingStars);
                holder.mRatingHint = (TextView)view.findViewById(R.id.textViewSetupRatingHint);

                view.setTag(holder);
            }
            else
            {
                holder = (ViewHolder)view.getTag();
            }

            holder.mTitle.setText(setup.getTitle());
            holder.mTitle.setSelected(true);
            holder.mAuthor.setText(setup.getAuthorSmart());
            holder.mAuthor.setSelected(true);
            // The setup's float rating is shown directly, so fractional values fill part of a
            // star.
            holder.mRatingStars.setRating(setup.getRating());

            // With reviews, the hint text comes from the setup itself. A recycled row may still
            // show an earlier setup's hint, so the no-reviews text is set again in the branch
            // below.
            if (setup.getReviewCount() > 0)
            {
                holder.mRatingHint.setText(setup.getRatingHint(mInflater.getContext().getResources()));
            }
            else if (convertView != null) // a freshly inflated view keeps the layout's default hint
            {
                holder.mRatingHint.setText(R.string.select_setup_remote_rating_hint_no_reviews);
            }

            holder.mRatingHint.setSelected(true);
            return view;
        }
        else
        {
            // Non-remote rows carry no ViewHolder; the base adapter builds and binds them.
            return (super.getView(position, convertView, parent));
        }
    }
}
