package com.obnefen.eas.api.service;

/**
 * Thread Pool Service API.
 */

public interface ThreadPoolService {
}
