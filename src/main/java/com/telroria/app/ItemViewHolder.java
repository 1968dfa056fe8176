/*
 * Binds one list row's views to a Pic: its text, its image fetched through the shared cache
 * loader, its vote counts and a response button. The adapter calls init on every bind of a reused
 * row, and init records the Pic in mPic so that late image and vote callbacks can tell whether the
 * row still shows it. Like and dislike clicks change the Pic locally, redraw at once and then send
 * the vote. The server's parsed answer redraws again. Clicks from a user who is not logged in open
 * the welcome screen instead.
 */
package com.telroria.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.telroria.app.datastructure.Pic;
import com.telroria.app.network.VolleyManager;
import com.telroria.app.network.VolleyRequest;
import com.telroria.app.widget.ImageCacheLoader;
import com.pive.app.R;

import java.io.IOException;

import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public final class ItemViewHolder {
	public final TextView mContentView;
	public final GifImageView mImageView;
	public final TextView mLikeView;
	public final TextView mDislikeView;
	public final TextView mRespondView;
	private final FragmentManager mFragmentManager;
	private final boolean mResponseEnabled;
	// The Pic the row shows now; answers that arrive for an earlier one are dropped.
	private Pic mPic;

	/**
	 * Looks the row's views up once per inflated row, so rebinding a recycled row skips
	 * findViewById; the parent view must come from a layout holding all five ids.
	 */
	public ItemViewHolder(FragmentManager fragmentManager, View parent, boolean responseEnabled) {
		mContentView = (TextView) parent.findViewById(R.id.item_title);
		mImageView = (GifImageView) parent.findViewById(R.id.item_image);
		mLikeView = (TextView) parent.findViewById(R.id.item_like);
		mDislikeView = (TextView) parent.findViewById(R.id.item_dislike);
		mRespondView = (TextView) parent.findViewById(R.id.item_response);
		mFragmentManager = fragmentManager;
		mResponseEnabled = responseEnabled;
	}

	public void init(final Pic pic) {
		mPic = pic;
		// A deleted Pic gets the placeholder image and no image request, but its vote and response
		// controls are still bound below.
		if (pic.isDeleted()) {
			mContentView.setVisibility(View.GONE);
			mImageView.setImageResource(R.drawable.deleted);
		} else {
			String content = pic.getContent();
			if (TextUtils.isEmpty(content)) {
				mContentView.setVisibility(View.GONE);
			} else {
				mContentView.setVisibility(View.VISIBLE);
				mContentView.setText(content);
			}

			// Clears the picture of whatever Pic this recycled row showed before, so it is not
			// seen while the new image loads.
			mImageView.setImageDrawable(null);
			ImageCacheLoader imageLoader = VolleyManager.getImageLoader();
			imageLoader.get(pic.getImageUrl(), new ImageCacheLoader.ImageListener() {
				public void onResponse(ImageCacheLoader.ImageContainer response, boolean isImmediate) {
					byte[] content = response.getContent();
					// The reference check drops bytes that arrive after the row was rebound to
					// another Pic object.
					if (content != null && mPic == pic) {
						try {
							// GIF decoding is tried first; on IOException the bytes are decoded as
							// a still bitmap, and if that also yields null the view stays empty.
							GifDrawable gifFromBytes = new GifDrawable(content);
							mImageView.setImageDrawable(gifFromBytes);
						} catch (IOException e) {
							Bitmap bmp = BitmapFactory.decodeByteArray(content, 0, content.length);
							if (bmp != null) {
								mImageView.setImageBitmap(bmp);
							}
						}
					}

				}

				// A failed load leaves the view as cleared above.
				public void onErrorResponse(VolleyError error) {

				}
			});
		}

		if (mResponseEnabled) {
			mRespondView.setVisibility(View.VISIBLE);
			// The dialog is built for the Pic captured by this bind, not for mPic.
			mRespondView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (Session.loggedIn()) {
						DialogFragment newAddPicDialogFragment = AddPictureDialogFragment.newInstance(pic);
						newAddPicDialogFragment.show(mFragmentManager, "response_picture_dialog");
					} else {
						WelcomeActivity.start(mRespondView.getContext());
					}
				}
			});
		} else {
			mRespondView.setVisibility(View.GONE);
		}

		// Each listener captures the pic passed to this init call; init replaces the listeners on
		// every bind, so a click always acts on the row's current Pic.
		mLikeView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (Session.loggedIn()) {
					// toggleLike flips the Pic's own state and returns the action code sent to the
					// server; the redraw happens before any answer arrives.
					int action = pic.toggleLike();
					updatePicItemView(pic);
					votePic(pic.getSlug(), action);
				} else {
					WelcomeActivity.start(mLikeView.getContext());
				}
			}
		});

		mDislikeView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (Session.loggedIn()) {
					int action = pic.toggleDislike();
					updatePicItemView(pic);
					votePic(pic.getSlug(), action);
				} else {
					WelcomeActivity.start(mDislikeView.getContext());
				}
			}
		});

		updatePicItemView(pic);
	}

	/**
	 * Chooses the filled or outline icon from each flag and writes the counts. The response count
	 * is formatted through the repive_count string of the context from Telroria.getInstance(), not
	 * a view's context.
	 */
	private void updatePicItemView(Pic pic) {
		Context context = Telroria.getInstance();
		if (pic.isLiked()) {
			mLikeView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_liked,
					0, 0, 0);
		} else {
			mLikeView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_like,
					0, 0, 0);
		}
		mLikeView.setText(String.valueOf(pic.getLikedCount()));

		if (pic.isDisliked()) {
			mDislikeView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_disliked,
					0, 0, 0);
		} else {
			mDislikeView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_dislike,
					0, 0, 0);
		}
		mDislikeView.setText(String.valueOf(pic.getDislikedCount()));

		mRespondView.setText(context.getString(R.string.repive_count, pic.getResponseCount()));
	}

	/**
	 * The answer is parsed into a new Pic that is used only for redrawing.
	 */
	private void votePic(String slug, int action) {
		Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
			public void onResponse(JSONObject response) {
				Pic pic = Parser.parsePic(response);
				// Redraws with the parsed server Pic, unless the row shows another Pic by now. The
				// Pic bound to this row is not replaced by it.
				if (pic != null && pic.getSlug().equals(mPic.getSlug())) {
					updatePicItemView(pic);
				}
			}
		};
		//TODO: error listener
		VolleyRequest.votePic(responseListener, null, slug, action);
	}
}
