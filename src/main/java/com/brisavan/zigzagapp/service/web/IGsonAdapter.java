package com.brisavan.zigzagapp.service.web;

/**
 * Implement this if you want your class to have gson adapter.
 */
public interface IGsonAdapter {

    /**
     * Returns the class that the adapter need to adapt.
     *
     * @return the class
     */
    public Class<?> getAdaptClass();
}
