/*
 * Java side of a native path builder whose work all happens behind a long handle. The static block
 * loads the WILL library before any instance exists, and each instance then takes a native handle
 * built with density 1.0. Configuration calls pass enum byte codes straight to native code.
 * addPoint converts stylus angles and time before feeding a point. Results are read through
 * FloatBuffer views that callers supply with the set*Buffer methods; the getters return whatever
 * views were last set, and nothing here allocates them.
 */
package com.renreria.ink.path;

import com.renreria.ink.WILLLoader;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class ExtendedPathBuilder {
    private native long nativeInitialize(float density);
    private native void nativeSetPropertyConfig(long handle, byte property, float min, float max, float variation, float multiplier);
    private native void nativeSetChannelRange(long handle, byte channel, float min, float max);
    private native void nativeSetChannelConfig(long handle, byte property, byte channel, byte function, float offset, float weight, boolean isFlippedEnabled);
    private native void nativeSetMovementThreshold(long handle, float movementThreshold);

    private native int nativeCalculateStride(long handle);

    private native void nativeAddPoint(long handle, byte phase, float x, float y, double time, float pressure, float azimuth, float altitude);
    private native void nativeGetPreliminaryPathPart(long handle);

    private native int nativeGetPreliminaryPathPartSize(long handle);
    private native int nativeGetPreliminaryPathSize(long handle);
    private native int nativeGetPathPartSize(long handle);
    private native int nativeGetPathSize(long handle);
    private native int nativeGetNewPointsSize(long handle);

    private native void nativeGetPreliminaryPath(long handle, FloatBuffer destinationBuff, int offsetInFloats);
    private native void nativeAddPathPart(long handle, FloatBuffer sourceBuff, int offsetInFloats);

    private native boolean nativeHasFinished(long handle);
    private native void nativeFinalize(long handle);

    private float density;

    /**
     * Byte codes 1 to 3 are what setChannelRange and setChannelConfig send to native code.
     */
    public enum ChannelType {
        Velocity((byte)1),
        Pressure((byte)2),
        Tilt((byte)3);

        byte value;

        ChannelType(byte value) {
            this.value = value;
        }

        public byte getValue() { return value; }
    }

    private FloatBuffer pathBuffer;
    private FloatBuffer pathPartBuffer;
    private FloatBuffer preliminaryPathBuffer;
    private FloatBuffer preliminaryPathPartBuffer;

    /**
     * Created when each instance is constructed. Calling initialize again returns a new handle but
     * does not replace this field.
     */
    public long handle = initialize(1.0f);

    static{
        WILLLoader.loadLibrary();
    }

    public long initialize(float density){
        return this.nativeInitialize(density);
    }

    /**
     * Returns the path-part view, which is null unless setPathPartBuffer was called first. Time is
     * divided by 1000 before being passed as a double, so 1500 becomes 1.5.
     */
    public FloatBuffer addPoint(PathUtils.Phase phase, float x, float y, long time, float pressure, float azimuth, float altitude) {
        // Transform values to WILL axe values
        float newAltitude = (float) (Math.PI / 2 - altitude); // canonical altitude (0 means : parallell to the screen)
        // If the azimuth is in [-pi,pi], re-map it to [0,2*pi] in the direction which makes
        // the azimuth positive : the canonical azimuth.
        double localAzimuth;
        // For example, −π/2 becomes 3π/2.
        if (azimuth<0) {
            localAzimuth=((float) (azimuth + 2 * Math.PI)); // translate of +2PI
        } else {
            localAzimuth=azimuth;
        }
        // Rotate clockwise so as 0 means up and pi/2 means right
        float newAzimuth=(localAzimuth>=Math.PI/2 && localAzimuth<3*Math.PI/2)?((float) (localAzimuth-3*Math.PI/2)):((float) (azimuth + Math.PI / 2));
        nativeAddPoint(handle, phase.getValue(), x, y, time / 1e3, pressure, newAzimuth, newAltitude);
        return getPathPartBuffer();
    }

    public int getStride(){
        return nativeCalculateStride(handle);
    }

    public FloatBuffer getPathBuffer(){
        return pathBuffer;
    }

    protected FloatBuffer getPathPartBuffer(){
        return pathPartBuffer;
    }

    public FloatBuffer getPreliminaryPathBuffer(){
        return preliminaryPathBuffer;
    }

    public FloatBuffer getPreliminaryPathPartBuffer(){
        return preliminaryPathPartBuffer;
    }

    /**
     * A null argument clears the view. Otherwise order() switches the passed ByteBuffer itself to
     * native byte order, and the float view shares its content, so native writes show through
     * both.
     */
    public void setPathBuffer(ByteBuffer pathBuffer){
        if(pathBuffer != null){
            this.pathBuffer = pathBuffer.order(ByteOrder.nativeOrder()).asFloatBuffer();
        } else {
            this.pathBuffer = null;
        }
    }

    public void setPreliminaryPathPartBuffer(ByteBuffer preliminaryPathPartBuffer){
        if(preliminaryPathPartBuffer != null){
            this.preliminaryPathPartBuffer = preliminaryPathPartBuffer.order(ByteOrder.nativeOrder()).asFloatBuffer();
        } else {
            this.preliminaryPathPartBuffer = null;
        }
    }

    public void setPreliminaryPathBuffer(ByteBuffer preliminaryPathBuffer){
        if(preliminaryPathBuffer != null){
            this.preliminaryPathBuffer = preliminaryPathBuffer.order(ByteOrder.nativeOrder()).asFloatBuffer();
        } else {
            this.preliminaryPathBuffer = null;
        }
    }

    public void setPathPartBuffer(ByteBuffer pathPartBuffer){
        if(pathPartBuffer != null){
            this.pathPartBuffer = pathPartBuffer.order(ByteOrder.nativeOrder()).asFloatBuffer();
        } else {
            this.pathPartBuffer = null;
        }
    }

    /**
     * Asks native code to compute the current preliminary part, then returns the view set through
     * setPreliminaryPathPartBuffer.
     */
    public FloatBuffer createPreliminaryPath() {
        nativeGetPreliminaryPathPart(handle);
        return getPreliminaryPathPartBuffer();
    }

    public void setWidthPropertyConfig(float minimum, float maximum, float variance, float gain) {
        nativeSetPropertyConfig(handle, PathBuilder.PropertyName.Width.getValue(), minimum, maximum, variance, gain);
    }

    public void setAlphaPropertyConfig(float minimum, float maximum, float variance, float gain) {
        nativeSetPropertyConfig(handle, PathBuilder.PropertyName.Alpha.getValue(), minimum, maximum, variance, gain);
    }

    public void setPropertyConfig(PathBuilder.PropertyName channel, float minimum, float maximum, float variance, float gain) {
        nativeSetPropertyConfig(handle, channel.getValue(), minimum, maximum, variance, gain);
    }

    public void setChannelRange(ChannelType channel, float min, float max) {
        nativeSetChannelRange(handle, channel.getValue(), min, max);
    }

    public void setChannelConfig(PathBuilder.PropertyName property, ChannelType channel, PathBuilder.PropertyFunction function, float offset, float weight, boolean isFlippedEnabled) {
        nativeSetChannelConfig(handle, property.getValue(), channel.getValue(), function.getValue(), offset, weight, isFlippedEnabled);
    }

    public void setMovementThreshold(float movementThreshold) {
        nativeSetMovementThreshold(handle, Float.isNaN(movementThreshold) ? Float.NaN : movementThreshold);
    }

    /**
     * Despite the name, this returns the size of the preliminary part, while
     * getFinishedPreliminaryPathSize returns the size of the whole preliminary path.
     */
    public int getPreliminaryPathSize() {
        return nativeGetPreliminaryPathPartSize(handle);
    }

    public int getFinishedPreliminaryPathSize() { // Buffer size in floats
        return nativeGetPreliminaryPathSize(handle);
    }

    public int getPathPartSize() {
        return nativeGetPathPartSize(handle);
    }

    public int getPathSize() {
        return nativeGetPathSize(handle);
    }

    /**
     * Integer division of floats by the floats per point; for example, 120 floats with a stride of
     * 4 gives 30 points.
     */
    public int getPointsCount() {
        return getPathSize() / getStride();
    }

    /**
     * The float offset where the newest points begin; for example, a path size of 120 with 12
     * added gives 108.
     */
    public int getPathLastUpdatePosition() {
        return getPathSize() - getAddedPointsSize();
    }

    /**
     * Native code reads from destinationBuff starting at offsetInFloats. The preliminary-path view
     * is returned, not destinationBuff.
     */
    public FloatBuffer finishPreliminaryPath(FloatBuffer destinationBuff, int offsetInFloats) {
        nativeGetPreliminaryPath(handle, destinationBuff, offsetInFloats);
        return getPreliminaryPathBuffer();
    }

    public void addPathPart(FloatBuffer sourceBuff, int offsetInFloats) {
        nativeAddPathPart(handle, sourceBuff, offsetInFloats);
    }

    public int getAddedPointsSize() {
        return nativeGetNewPointsSize(handle);
    }

    public boolean hasFinished(){
        return nativeHasFinished(handle);
    }

    /**
     * The native handle is released only here, when the garbage collector finalizes the object,
     * and super.finalize runs after that release.
     */
    @Override
    public void finalize() throws Throwable {
        nativeFinalize(handle);
        super.finalize();
    }

}
