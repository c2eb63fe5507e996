package com.nordara.storm.controller;

/**
 * Marks the controllers that register routes on the router.
 */
public interface ITrafficController {
}
