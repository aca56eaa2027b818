/*
 * Binds Review items to list rows. Each row is inflated from list_review once, and its five child
 * views are cached in a ViewHolder stored as the row's tag. Recycled rows reuse that holder, so
 * only the setText and setRating calls run again. The review date is shown in local format when
 * DateTime can parse it, and as the raw string otherwise.
 */
package ru.daltalia.nfsworldperfparts.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.Date;
import java.util.List;

import ru.daltalia.adapter.BaseArrayAdapter;
import ru.daltalia.nfsworldperfparts.R;
import ru.daltalia.nfsworldperfparts.model.Review;
import ru.daltalia.util.DateTime;

public class ReviewAdapter extends BaseArrayAdapter<Review>
{
    /**
     * Set by doInit from every constructor; getView depends on it being non-null.
     */
    private LayoutInflater mInflater = null;

    private void doInit(Context context)
    {
        mInflater = LayoutInflater.from(context);
    }

    public ReviewAdapter(Context context)
    {
        // The base class receives -1 as its layout id, but getView below inflates list_review
        // itself and never calls super.getView.
        super(context, -1);
        doInit(context);
    }

    public ReviewAdapter(Context context, List<Review> listReview)
    {
        super(context, -1, listReview);
        doInit(context);
    }

    public ReviewAdapter(Context context, Review[] arrayReview)
    {
        super(context, -1, arrayReview);
        doInit(context);
    }

    /**
     * Caches the row's child views so that rebinding a recycled row does no findViewById lookups.
     */
    private static class ViewHolder
    {
        private TextView mUser = null;
        private TextView mDate = null;
        private RatingBar mStars = null;
        private TextView mTitle = null;
        private TextView mComment = null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = convertView;
        ViewHolder holder;

        if (view == null)
        {
            // Inflated without attaching; the parent only supplies layout params.
            view = mInflater.inflate(R.layout.list_review, parent, false);

            holder = new ViewHolder();

            holder.mUser = (TextView)view.findViewById(R.id.textViewReviewUser);
            holder.mDate = (TextView)view.findViewById(R.id.textViewReviewDate);
            holder.mStars = (RatingBar)view.findViewById(R.id.ratingBarReviewStars);
            holder.mTitle = (TextView)view.findViewById(R.id.textViewReviewTitle);
            holder.mComment = (TextView)view.findViewById(R.id.textViewReviewComment);

            view.setTag(holder);
        }
        else
        {
            // A recycled row is assumed to come from the inflate branch above, so its tag is taken
            // to be a ViewHolder.
            holder = (ViewHolder)view.getTag();
        }

        Review review = getItem(position);

        holder.mUser.setText(review.getUserSmart());
        // A selected TextView lets marquee ellipsizing scroll long text. It is reapplied on every
        // bind because rows are reused.
        holder.mUser.setSelected(true);

        // If parsing gives null, the unparsed date string is shown as it came from the review.
        Date date = DateTime.parse(review.getDateSmart());
        holder.mDate.setText(date != null ? DateTime.formatLocal(date) : review.getDateSmart());
        holder.mDate.setSelected(true);

        // The Stars id is used directly as the number of filled stars.
        holder.mStars.setRating(review.getStars().getId());
        holder.mTitle.setText(review.getTitle());
        holder.mTitle.setSelected(true);
        holder.mComment.setText(review.getComment());

        return view;
    }
}
