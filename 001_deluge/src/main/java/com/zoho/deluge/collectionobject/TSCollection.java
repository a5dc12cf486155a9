package com.zoho.deluge.collectionobject;

/**
 * Has no fields or methods; it carries no state or behaviour of its own.
 */
public class TSCollection
{
}
