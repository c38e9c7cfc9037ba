/*
 * Carries a single register id and exposes it through the generic value accessor.
 */
package se.tortevio.pricerlabel.request;

import java.beans.ConstructorProperties;

import lombok.Data;

@Data
public class PLRequestTypeDataRegister extends PLRequestTypeDataNoOp implements PLRequestTypeDataAccess<Byte> {
    private final Byte register;

    @Override
    public Byte getValue() {
        return register;
    }

    @ConstructorProperties({"register"})
    public PLRequestTypeDataRegister(Byte register) {
        this.register = register;
    }

}
