/*
 * Plain data holder pairing an audiobook with a chapter index and positions.
 */
package com.dradefen.classes;

public class UserBook {

    public AudioBook audiobook;
    public int chapter_ix;
    public int[] positions;
}
