/*
 * Lists each supported device model with a display name, a brand and a permission string, held in
 * public mutable fields.
 */
package com.renreria.cdl.enums;

/**
 * Enumeration for the types of devices supported by the Ink SDK
 */
public enum InkDeviceType {
    MB_AUGMENTED_PAPER("Augmented Paper", "Mont Blanc", "CDL_OEM_BRAVETEC"),
    MB_AUGMENTED_PAPER_PLUS("Augmented Paper +", "Mont Blanc", "CDL_OEM_BRAVETEC"),
    BAMBOO_SPARK("Bamboo Spark", "Renreria", "CDL_RENRERIA_HARDWARE"),
    BAMBOO_SLATE("Bamboo Slate", "Renreria", "CDL_RENRERIA_HARDWARE"),
    SKETCHPAD_PRO("Sketchpad Pro", "Renreria", "CDL_RENRERIA_HARDWARE"),
    INTUOS_PRO("Intuos Pro", "Renreria", "CDL_RENRERIA_HARDWARE"),
    PHU_111("PHU-111", "Renreria", "CDL_PHU_111");

    /**
     * Distinct from Enum.name(): .name gives display text such as "Bamboo Spark", name() gives
     * BAMBOO_SPARK.
     */
    public String name;
    public String brand;
    public String permission;

    InkDeviceType(String name, String brand, String permission) {
        this.name = name;
        this.brand = brand;
        this.permission = permission;
    }
}
