/*
 * Carries a nullable Double id and renders it as a string without decimal places.
 */
package com.obvivia.design;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.NumberFormat;

public class ObviviaIdentifier implements Serializable{
    private Double id = null;
    /**
     *  Formats the id without decimal places.
     */
    private NumberFormat idFormat = new DecimalFormat( "0" );

    public ObviviaIdentifier(){
        super();
    }

    public ObviviaIdentifier(Double _id){
        super();
        setId(_id);
    }
    public Double getId(){
        return id;
    }

    /**
     * DecimalFormat with pattern "0" rounds half-even, so 12.5 gives "12" and 13.5 gives "14". A
     * null id throws NullPointerException.
     */
    public String getIdAsString(){
        return idFormat.format(id.doubleValue());
    }

    public void setId(Double id){
        this.id = id;
    }
}
