/*
 * Declares an option that inherits all behaviour from load_other_product_status unchanged.
 */
package com.obvivia.processing.options;

import com.obvivia.processing.ProcOptInterface;

public class load_other_collection_status extends load_other_product_status
    implements ProcOptInterface
{

    public load_other_collection_status() {}
}
