/*
 * A single no-argument hook; AddressListActivity passes one to ConfirmDialog to run the delete.
 */
package com.melveren.user.version;

public interface Callback {
    void callback();
}
