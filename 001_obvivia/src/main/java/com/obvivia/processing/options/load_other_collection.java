/*
 * Declares an option that inherits all behaviour from load_other_product unchanged.
 */
package com.obvivia.processing.options;

import com.obvivia.processing.ProcOptInterface;

public class load_other_collection extends load_other_product
    implements ProcOptInterface
{

    public load_other_collection() {}
}
