/*
 * Single-method callback that passes on an int position for a pack choice.
 */
package com.cyrovel.kuaifan.gl.impl;

public interface ChoicePackInterface {

    void choicePack(int position);

}
