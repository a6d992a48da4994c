/*
 * Extracts the NR state and the NR frequency range from the parceled form of ServiceState and
 * NetworkRegistrationInfo. Each object is written to a fresh Parcel, and fields are read back in
 * sequence until the wanted int is reached. The read sequence must match the platform's field
 * layout exactly, otherwise it throws or returns the wrong int. getNrState first tries the layout
 * without the extra int, and retries with it only when that throws and the policy allows
 * experimental NR. The public getters log exceptions instead of propagating them.
 */
package com.welnevo;

import android.os.Parcel;
import android.telephony.CellIdentity;
import android.telephony.NetworkRegistrationInfo;
import android.telephony.ServiceState;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads NR state and frequency range by walking the parceled form of {@link ServiceState}
 * and {@link NetworkRegistrationInfo}.
 */
public final class ServiceStateFallbackImpl implements ServiceStateFallback {

    /**
     * Its isExperimentalNrSupported gates both the retry in getNrState and the whole of
     * getExperimentalNrState.
     */
    public final ClientPolicy deviceCapabilities;

    public ServiceStateFallbackImpl(ClientPolicy deviceCapabilities) {
        this.deviceCapabilities = deviceCapabilities;
    }

    // Skips the leading parcel fields up to the NR state; the flag adds one more int field.
    public final Integer readNrStateWithFlag(NetworkRegistrationInfo networkRegistrationInfo, boolean isNetworkRegistered) {
        Parcel parcel = Parcel.obtain();
        // Writing leaves the position at the end, so it is reset to 0 before reading back what was
        // just written.
        networkRegistrationInfo.writeToParcel(parcel, 1);
        parcel.setDataPosition(0);
        parcel.readInt();
        parcel.readInt();
        parcel.readInt();
        // With the flag set, one extra int is skipped, which shifts every later read by one field.
        // getNrState passes false first and true on the retry.
        if (isNetworkRegistered) {
            parcel.readInt();
        }
        parcel.readInt();
        parcel.readInt();
        parcel.readInt();
        parcel.readBoolean();
        // The list, the cell identity and the two parcelables are read only to advance the
        // position. Their values are discarded.
        List<Integer> availableServices = new ArrayList<Integer>();
        parcel.readList(availableServices, Integer.class.getClassLoader());
        parcel.readParcelable(CellIdentity.class.getClassLoader());
        parcel.readParcelable(Object.class.getClassLoader());
        parcel.readParcelable(Object.class.getClassLoader());
        // The int at this position is returned as the NR state. The string read after it does not
        // change the result.
        Integer nrState = parcel.readInt();
        parcel.readString();
        return nrState;
    }

    public final Integer getNrFrequencyRange(ServiceState serviceState) {
        Integer nrFrequencyRange = null;

        // A null ServiceState returns null before any parcel is created.
        if (serviceState == null) {
            return null;
        }

        try {
            Parcel parcel = Parcel.obtain();
            serviceState.writeToParcel(parcel, 1);
            parcel.setDataPosition(0);
            // Two ints, three strings and ten ints are skipped to reach the registration-info
            // list.
            parcel.readInt();
            parcel.readInt();
            parcel.readString();
            parcel.readString();
            parcel.readString();
            parcel.readInt();
            parcel.readInt();
            parcel.readInt();
            parcel.readInt();
            parcel.readInt();
            parcel.readInt();
            parcel.readInt();
            parcel.readInt();
            parcel.readInt();
            parcel.readInt();
            // readList appends the decoded entries to the list returned by
            // getNetworkRegistrationInfoList, holding that list's lock while it does so. This read
            // is what moves the position past the list.
            List<NetworkRegistrationInfo> networkRegistrationInfoList = serviceState.getNetworkRegistrationInfoList();
            synchronized (networkRegistrationInfoList) {
                parcel.readList(networkRegistrationInfoList, NetworkRegistrationInfo.class.getClassLoader());
            }
            parcel.readInt();
            parcel.createIntArray();
            // One int and an int array are skipped first. The value is assigned before the
            // remaining reads, so an exception from those later reads still returns it.
            nrFrequencyRange = parcel.readInt();
            parcel.readString();
            parcel.readString();
            parcel.readBoolean();
            parcel.readBoolean();
        } catch (Exception e) {
            Logger.logError("ServiceStateParcelMapper", e);
        }
        Logger.logDebug("ServiceStateParcelMapper", new Object[]{"getNrFrequencyRange() with nrFrequencyRange = [" + nrFrequencyRange + "]"});
        return nrFrequencyRange;
    }

    public final Integer getNrState(ServiceState serviceState) {
        Integer nrState = null;

        if (serviceState == null) {
            return null;
        }

        List<NetworkRegistrationInfo> networkRegistrationInfoList = serviceState.getNetworkRegistrationInfoList();
        // Only the first entry on the WWAN transport that includes the packet-switched domain is
        // examined. The break ends the loop after it, whether or not reading succeeded. With no
        // such entry the result is null.
        for (NetworkRegistrationInfo networkRegistrationInfo : networkRegistrationInfoList) {
            if (networkRegistrationInfo.getTransportType() == NetworkRegistrationInfo.TRANSPORT_TYPE_WWAN &&
                    (networkRegistrationInfo.getDomain() & NetworkRegistrationInfo.DOMAIN_PS) != 0) {
                try {
                    nrState = readNrStateWithFlag(networkRegistrationInfo, false);
                } catch (Exception firstMethodException) {
                    Logger.logWarning("ServiceStateParcelMapper",
                            "First method of getting NR STATE failed, but this can happen on some "
                                    + "APIs. Trying the second method.");
                    if (deviceCapabilities.isExperimentalNrSupported()) {
                        try {
                            nrState = readNrStateWithFlag(networkRegistrationInfo, true);
                        } catch (Exception secondMethodException) {
                            Logger.logError("ServiceStateParcelMapper",
                                    secondMethodException,
                                    "Second method of getting NR STATE failed!");
                        }
                    }
                }
                break;
            }
        }

        Logger.logDebug("ServiceStateParcelMapper", new Object[]{"getNrState() with nrState = [" + nrState + "]"});
        return nrState;
    }

    public final Integer getExperimentalNrState(ServiceState serviceState) {
        // The policy is checked before the null check, so a disallowed policy returns null even
        // for a valid state.
        if (!deviceCapabilities.isExperimentalNrSupported()) {
            return null;
        }
        Integer nrState = null;

        if (serviceState == null) {
            return null;
        }

        List<NetworkRegistrationInfo> networkRegistrationInfoList = serviceState.getNetworkRegistrationInfoList();
        for (NetworkRegistrationInfo networkRegistrationInfo : networkRegistrationInfoList) {
            if (networkRegistrationInfo.getTransportType() == NetworkRegistrationInfo.TRANSPORT_TYPE_WWAN &&
                    (networkRegistrationInfo.getDomain() & NetworkRegistrationInfo.DOMAIN_PS) != 0) {
                try {
                    nrState = readExperimentalNrState(networkRegistrationInfo);
                } catch (Exception e) {
                    Logger.logError("ServiceStateParcelMapper", e);
                }
                break;
            }
        }
        Logger.logDebug("ServiceStateParcelMapper", new Object[]{"getExperimentalNrState() with nrState = [" + nrState + "]"});
        return nrState;
    }

    // Same walk as readNrStateWithFlag, using the typed Parcel read methods.
    public final Integer readExperimentalNrState(NetworkRegistrationInfo networkRs) {
        // Seven ints are skipped, matching readNrStateWithFlag with the flag set, and there is no
        // trailing string read. The class-typed readList and readParcelable overloads are API 33
        // additions.
        Parcel parcel = Parcel.obtain();
        networkRs.writeToParcel(parcel, 1);
        parcel.setDataPosition(0);
        parcel.readInt();
        parcel.readInt();
        parcel.readInt();
        parcel.readInt();
        parcel.readInt();
        parcel.readInt();
        parcel.readInt();
        parcel.readBoolean();
        parcel.readList(new ArrayList<Integer>(), Integer.class.getClassLoader(), Integer.class);
        parcel.readParcelable(CellIdentity.class.getClassLoader(), CellIdentity.class);
        parcel.readParcelable(Object.class.getClassLoader(), Object.class);
        parcel.readParcelable(Object.class.getClassLoader(), Object.class);
        Integer nrState = parcel.readInt();
        return nrState;
    }
}
