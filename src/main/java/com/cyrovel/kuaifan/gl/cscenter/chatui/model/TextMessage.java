package com.cyrovel.kuaifan.gl.cscenter.chatui.model;

/**
 * A text message; all of its state is the common state of {@link IMessage}.
 */
public class TextMessage extends IMessage {
}
