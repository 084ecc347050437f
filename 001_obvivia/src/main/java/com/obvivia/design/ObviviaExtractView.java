/*
 * A load view whose id-taking constructors set the extract type to "cd". The no-argument
 * constructor keeps the inherited default "ld".
 */
package com.obvivia.design;

public class ObviviaExtractView extends ObviviaLoadView {
    public ObviviaExtractView() {
        super();
    }

    public ObviviaExtractView(Double _extractId) {
        super();
        setId(_extractId);
        setExtractType("cd");
    }

    public ObviviaExtractView(Double _extractId, Double _productId) {
        super();
        setId(_extractId);
        setProductId(_productId);

        setExtractType("cd");
    }
}
