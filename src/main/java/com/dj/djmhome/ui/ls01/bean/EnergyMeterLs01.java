/*
 * Declares ten fixed step tables, Program0 to Program9, each an array of EnergyLS01 entries listed
 * in step order starting from 1. Fields of an interface are implicitly public, static and final,
 * so each table is one shared array, reachable as EnergyMeterLs01.ProgramN or from any
 * implementing class. Final fixes only the reference, so any caller can still change the array
 * slots and the mutable entries. Every entry in every table has time 180.
 */
package com.dj.djmhome.ui.ls01.bean;

public interface EnergyMeterLs01 {

    /**
     * Four steps: face is 0 for steps 1 and 2 and 1 for steps 3 and 4, and only the even steps
     * have nonzero takt3 and strength3.
     */
    public EnergyLS01[] Program0 = {
            new EnergyLS01(1,0,180,0,0,7,15),
            new EnergyLS01(2,0,180,3,15,7,15),
            new EnergyLS01(3,1,180,0,0,7,15),
            new EnergyLS01(4,1,180,3,15,7,15)
    };

    /**
     * Eight steps, four with face 0 and then four with face 1; takt3 and strength3 are nonzero
     * only on even steps, and strength10 is 20 throughout.
     */
    public EnergyLS01[] Program1 = {
            new EnergyLS01(1,0,180,0,0,7,20),
            new EnergyLS01(2,0,180,3,15,7,20),
            new EnergyLS01(3,0,180,0,0,7,20),
            new EnergyLS01(4,0,180,3,15,7,20),
            new EnergyLS01(5,1,180,0,0,7,20),
            new EnergyLS01(6,1,180,3,15,7,20),
            new EnergyLS01(7,1,180,0,0,7,20),
            new EnergyLS01(8,1,180,3,15,7,20)
    };


    /**
     * Programs 2 to 8 share one six-step shape: face 0 for steps 1 to 3, face 1 for steps 4 to 6,
     * and nonzero takt3 only on steps 2 and 5. Program2, Program3 and Program6 hold identical
     * values.
     */
    public EnergyLS01[] Program2 = {
            new EnergyLS01(1,0,180,0,0,7,20),
            new EnergyLS01(2,0,180,3,15,7,20),
            new EnergyLS01(3,0,180,0,0,7,20),
            new EnergyLS01(4,1,180,0,0,7,20),
            new EnergyLS01(5,1,180,3,15,7,20),
            new EnergyLS01(6,1,180,0,0,7,20),
    };

    public EnergyLS01[] Program3 = {
            new EnergyLS01(1,0,180,0,0,7,20),
            new EnergyLS01(2,0,180,3,15,7,20),
            new EnergyLS01(3,0,180,0,0,7,20),
            new EnergyLS01(4,1,180,0,0,7,20),
            new EnergyLS01(5,1,180,3,15,7,20),
            new EnergyLS01(6,1,180,0,0,7,20),
    };

    public EnergyLS01[] Program4 = {
            new EnergyLS01(1,0,180,0,0,7,15),
            new EnergyLS01(2,0,180,3,15,7,15),
            new EnergyLS01(3,0,180,0,0,7,15),
            new EnergyLS01(4,1,180,0,0,7,15),
            new EnergyLS01(5,1,180,3,15,7,15),
            new EnergyLS01(6,1,180,0,0,7,15),
    };

    public EnergyLS01[] Program5 = {
            new EnergyLS01(1,0,180,0,0,7,5),
            new EnergyLS01(2,0,180,3,3,7,5),
            new EnergyLS01(3,0,180,0,0,7,5),
            new EnergyLS01(4,1,180,0,0,7,5),
            new EnergyLS01(5,1,180,3,3,7,5),
            new EnergyLS01(6,1,180,0,0,7,5)
    };

    public EnergyLS01[] Program6 = {
            new EnergyLS01(1,0,180,0,0,7,20),
            new EnergyLS01(2,0,180,3,15,7,20),
            new EnergyLS01(3,0,180,0,0,7,20),
            new EnergyLS01(4,1,180,0,0,7,20),
            new EnergyLS01(5,1,180,3,15,7,20),
            new EnergyLS01(6,1,180,0,0,7,20)
    };

    public EnergyLS01[] Program7 = {
            new EnergyLS01(1,0,180,0,0,7,10),
            new EnergyLS01(2,0,180,3,8,7,10),
            new EnergyLS01(3,0,180,0,0,7,10),
            new EnergyLS01(4,1,180,0,0,7,10),
            new EnergyLS01(5,1,180,3,8,7,10),
            new EnergyLS01(6,1,180,0,0,7,10)
    };

    public EnergyLS01[] Program8 = {
            new EnergyLS01(1,0,180,0,0,7,5),
            new EnergyLS01(2,0,180,3,5,7,5),
            new EnergyLS01(3,0,180,0,0,7,5),
            new EnergyLS01(4,1,180,0,0,7,5),
            new EnergyLS01(5,1,180,3,5,7,5),
            new EnergyLS01(6,1,180,0,0,7,5)
    };

    /**
     * The only table with takt10 of 5 instead of 7; across its eight steps, takt3 and strength3
     * alternate between 0 and 5.
     */
    public EnergyLS01[] Program9 = {
            new EnergyLS01(1,0,180,0,0,5,5),
            new EnergyLS01(2,0,180,5,5,5,5),
            new EnergyLS01(3,0,180,0,0,5,5),
            new EnergyLS01(4,0,180,5,5,5,5),
            new EnergyLS01(5,1,180,0,0,5,5),
            new EnergyLS01(6,1,180,5,5,5,5),
            new EnergyLS01(7,1,180,0,0,5,5),
            new EnergyLS01(8,1,180,5,5,5,5)
    };

}
