/*
 * Represents one picture post as seen by the current user: identifiers, text, image URL, counts
 * and this user's like/dislike flags. It is Parcelable; the constructor from Parcel must read
 * fields in exactly the order writeToParcel writes them, with booleans stored as 1/0 ints. Like
 * and dislike never stay set together, because each toggle clears the other and adjusts both
 * counters. A deleted pic keeps its data but reports empty text and image URL.
 */
package com.telroria.app.datastructure;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * This class is used to represent a pic.
 */
public class Pic implements Parcelable {
  private final String mSlug;
  private final String mUserId;
  private final String mContent;
  private final String mImageUrl;
  private final int mResponseCount;
  private int mLikedCount;
  private int mDislikedCount;
  private boolean mLiked;
  private boolean mDisliked;
  private boolean mDeleted;

  public Pic(String slug, String userId, String content, String imageUrl,
      int responseCount,
      int likedCount, int dislikedCount, boolean liked, boolean disliked,
      boolean deleted) {
    mSlug = slug;
    mUserId = userId;
    mContent = content;
    mImageUrl = imageUrl;
    mResponseCount = responseCount;
    mLikedCount = likedCount;
    mDislikedCount = dislikedCount;
    mLiked = liked;
    mDisliked = disliked;
    mDeleted = deleted;
  }

  public Pic(Parcel in) {
    mSlug = in.readString();
    mUserId = in.readString();
    mContent = in.readString();
    mImageUrl = in.readString();
    mResponseCount = in.readInt();
    mLikedCount = in.readInt();
    mDislikedCount = in.readInt();
    // Any stored value other than 1 reads back as false.
    mLiked = in.readInt() == 1;
    mDisliked = in.readInt() == 1;
    mDeleted = in.readInt() == 1;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeString(mSlug);
    out.writeString(mUserId);
    out.writeString(mContent);
    out.writeString(mImageUrl);
    out.writeInt(mResponseCount);
    out.writeInt(mLikedCount);
    out.writeInt(mDislikedCount);
    out.writeInt(mLiked ? 1 : 0);
    out.writeInt(mDisliked ? 1 : 0);
    out.writeInt(mDeleted ? 1 : 0);
  }

  public static final Parcelable.Creator<Pic> CREATOR =
      new Parcelable.Creator<Pic>() {
        public Pic[] newArray(int size) {
          return new Pic[size];
        }

        public Pic createFromParcel(Parcel in) {
          return new Pic(in);
        }
      };

  public String getContent() {
    // Deleted pics return an empty string, never null, so views simply show blank text.
    return mDeleted ? "" : mContent;
  }

  public String getImageUrl() {
    return mDeleted ? "" : mImageUrl;
  }

  public String getSlug() {
    return mSlug;
  }

  public String getUserId() {
    return mUserId;
  }

  public int getLikedCount() {
    return mLikedCount;
  }

  public int getDislikedCount() {
    return mDislikedCount;
  }

  public int getResponseCount() {
    return mResponseCount;
  }

  public boolean isLiked() {
    return mLiked;
  }

  public boolean isDisliked() {
    return mDisliked;
  }

  public boolean isDeleted() {
    return mDeleted;
  }

  public void delete() {
    mDeleted = true;
  }

  /**
   * Returns 1 only when a like is added and 0 when one is removed. Example: starting unliked and
   * disliked with counts 5/2, the result is liked, not disliked, counts 6/1, and 1 is returned.
   */
  public int toggleLike() {
    int delta = 0;
    if (mLiked) {
      mLiked = false;
      mLikedCount--;
    } else {
      mLiked = true;
      mLikedCount++;
      delta = 1;
      if (mDisliked) {
        mDisliked = false;
        mDislikedCount--;
      }
    }
    return delta;
  }

  /**
   * Mirror of toggleLike: returns -1 when a dislike is added and 0 when one is removed. Adding a
   * dislike also clears a like and decrements its count.
   */
  public int toggleDislike() {
    int delta = 0;
    if (mDisliked) {
      mDisliked = false;
      mDislikedCount--;
    } else {
      mDisliked = true;
      mDislikedCount++;
      delta = -1;
      if (mLiked) {
        mLiked = false;
        mLikedCount--;
      }
    }
    return delta;
  }

  /**
   * The share link is the fixed base address followed by the slug, so it does not depend on the
   * deleted state.
   */
  public String getShareUrl() {
    return "http://pics.example/p/"+mSlug;
  }

}
