package com.telroria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.telroria.app.datastructure.Pic;

import org.junit.Test;

/** The vote rules that a row's like and dislike send to the server. */
public class PicTest {
  @Test
  public void aVoteReplacesTheOtherAndASecondTapTakesItBack() {
    Pic pic = new Pic("p1", "1", "", "", 0, 5, 2, false, true, false);
    assertEquals(1, pic.toggleLike());
    assertFalse(pic.isDisliked());
    assertEquals(6, pic.getLikedCount());
    assertEquals(1, pic.getDislikedCount());
    assertEquals(0, pic.toggleLike());
    assertFalse(pic.isLiked());
    assertEquals(5, pic.getLikedCount());
  }
}
