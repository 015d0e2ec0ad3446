package com.obnefen.util.cache;

/** A CacheBag is a {@link Cache} that can store more than
 *  one value per key. Keys are not unique.
 *  A call to take() just removes the first of all the
 *  values having the given key. The first value being
 *  the one which unknown criterium sorts to be first.
 */
public interface CacheBag extends Cache {
}
