package com.qualefen.base.protocol.nano;

/**
 * Base of the SDK's protobuf messages. It hands everything on to the nano runtime's MessageNano,
 * so MessageNano.toByteArray(msg) works through this name.
 */
public abstract class MessageNano extends com.google.protobuf.nano.MessageNano {
}
