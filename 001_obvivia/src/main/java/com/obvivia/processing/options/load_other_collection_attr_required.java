/*
 * Declares an option that inherits all behaviour from load_other_product_attr_required unchanged.
 */
package com.obvivia.processing.options;

import com.obvivia.processing.ProcOptInterface;

public class load_other_collection_attr_required extends load_other_product_attr_required
    implements ProcOptInterface
{

    public load_other_collection_attr_required() {}
}
