/*
 * Checked exception that pairs a short code, such as IMAGE_SIZE, with message text.
 */
package com.calmeria.work;

final class Failure extends Exception {

    final String code;

    Failure(String code,
            String detail) {
        super(detail);
        this.code = code;
    }
}
