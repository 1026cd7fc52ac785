/*
 * Copies a Criteria into a new instance by passing its type and its ten cc and ten cn values to
 * the constructor; a null argument returns null.
 */
package com.obrorix.smartLib.controller;

import com.obrorix.smartLib.bean.Criteria;

/**
 * Mainly deal with the clone.
 *
 */
public class CriteriaController {


    public static Criteria clone (Criteria criteriaOriginal) {
        if(criteriaOriginal == null) return null;
        // The getters are passed by position: type first, then cc1 to cc10, then cn1 to cn10. Any
        // change to the constructor's parameter order must be made here too.
        return new Criteria(
                criteriaOriginal.getType(),
                criteriaOriginal.getCc1(),
                criteriaOriginal.getCc2(),
                criteriaOriginal.getCc3(),
                criteriaOriginal.getCc4(),
                criteriaOriginal.getCc5(),
                criteriaOriginal.getCc6(),
                criteriaOriginal.getCc7(),
                criteriaOriginal.getCc8(),
                criteriaOriginal.getCc9(),
                criteriaOriginal.getCc10(),
                criteriaOriginal.getCn1(),
                criteriaOriginal.getCn2(),
                criteriaOriginal.getCn3(),
                criteriaOriginal.getCn4(),
                criteriaOriginal.getCn5(),
                criteriaOriginal.getCn6(),
                criteriaOriginal.getCn7(),
                criteriaOriginal.getCn8(),
                criteriaOriginal.getCn9(),
                criteriaOriginal.getCn10()
        );
    }


}
