/*
 * Produces a stable identifier for this machine as a 40-character SHA-1 hex string. getMachineId
 * first looks for a usable network interface: the one bound to the local host address, then every
 * other interface in enumeration order. It hashes that interface's hardware address. If no usable
 * address is found, it falls back to a hashed timestamp that is kept in the ".bid" file under the
 * config directory, so later calls return the same id. Read or write failures on that file surface
 * as CannotGetIdException.
 */
package com.telnenix.mirror.server.user;

import com.google.common.base.Optional;
import com.telnenix.mirror.server.MLogger;
import com.telnenix.mirror.server.PathUtils;
import com.telnenix.mirror.server.Reporter;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Generates an ID for the current machine.
 * <p>
 * Uses a SHA-1 of the MAC address of a valid network interface.
 * <p>
 * Failing that, we use a SHA-1 of the current time persisted on the local
 * filesystem as a backup.
 */
class LicenseUtils {
  /**
   * The MAC-based id always wins when an address is available, so the backup file is only read or
   * written on machines with no usable interface.
   */
  public static String getMachineId() throws CannotGetIdException {
    Optional<byte[]> mac = getMacAddress();
    if (mac.isPresent()) {
      return DigestUtils.shaHex(mac.get());
    } else {
      // Only this path can throw, because only the backup path touches the filesystem.
      return getBackupId();
    }
  }
  
  private static Optional<byte[]> getMacAddress() {
    Optional<NetworkInterface> iface = getValidInterface();
    if (iface.isPresent()) {
      try {
        byte[] addr = iface.get().getHardwareAddress();
        // Guava's Optional.of rejects null with a NullPointerException, so a null address from
        // this second lookup ends up in the catch below and yields absent.
        return Optional.of(addr);
      } catch (SocketException e) {
        MLogger.logInBackground("Could not retrieve MAC address", e);
        return Optional.absent();
      } catch (NullPointerException e) {
        // Log for debugging and return absent.
        MLogger.logInBackground("Could not retrieve MAC address", e);
        return Optional.absent();
      }
    } else {
      return Optional.absent();
    }
  }

	/**
	 * Wraps the IOException from reading or writing the backup id file.
	 */
	public static class CannotGetIdException extends Exception {
		public CannotGetIdException(Throwable cause) {
			super(cause);
		}
	}

  /**
   * Reuses a previously stored id so the machine keeps one identity across runs. Otherwise it
   * generates a new id and persists it before returning it.
   */
  private static String getBackupId() throws CannotGetIdException {
    File configDir = PathUtils.getConfigDir(new Reporter());
    File idStore = new File(configDir, ".bid");
    Optional<String> storedId = readStoredId(idStore);
    if (storedId.isPresent()) {
      return storedId.get();
    } else {
      String newId = generateId();
      storeId(idStore, newId);
      return newId;
    }
  }
  
  /** Retrieves the stored id if it exists. */
  private static Optional<String> readStoredId(File idStore) throws CannotGetIdException {
    // A missing file is the normal first-run case, so it is not treated as an error.
    if (!idStore.exists()) {
      return Optional.absent();
    }
    try {
      String storedId = FileUtils.readFileToString(idStore).trim();
      // Do some minimal veracity checks on the stored ID
      if (storedId.length() == 40) { // SHA-1 size
        return Optional.of(storedId);
      }
      return Optional.absent();
    } catch (IOException e) {
      throw new CannotGetIdException(e);
    }
  }
  
  /**
   * Hashes the decimal string of the current epoch milliseconds, which gives 40 hex characters and
   * therefore passes the length check in readStoredId.
   */
  private static String generateId() {
    Date now = new Date();
    return DigestUtils.shaHex(String.valueOf(now.getTime()));
  }
  
  private static void storeId(File idStore, String id) throws CannotGetIdException {
    try {
      // Passing false replaces any rejected content instead of appending to it.
      FileUtils.write(idStore, id, /* append */ false);
    } catch (IOException e) {
      throw new CannotGetIdException(e);
    }
  }

  /**
   * Returns a valid non-virtual non-loopback network interface, if any.
   */
  private static Optional<NetworkInterface> getValidInterface() {    
    // First check the interface associated with localhost.
    try {
      // getByInetAddress can return null, and isValidNetworkInterface handles that. Lookup
      // failures are swallowed so the full scan below still runs.
      NetworkInterface local = NetworkInterface.getByInetAddress(InetAddress.getLocalHost());
      if (isValidNetworkInterface(local)) {
        return Optional.of(local);
      }
    } catch (UnknownHostException | SocketException e) {
    }

    // Check other interfaces in order.
    Enumeration<NetworkInterface> ifaces;
    try {
      ifaces = NetworkInterface.getNetworkInterfaces();
      // The try wraps the whole loop, so a SocketException raised while testing any interface
      // stops the scan and the method returns absent.
      for (NetworkInterface iface : LicenseUtils.<NetworkInterface>enumerationIter(ifaces)) {
        if (isValidNetworkInterface(iface)) {
          return Optional.of(iface);
        }
      }
    } catch (SocketException e) {
    }
    return Optional.absent();
  }
  
  private static boolean isValidNetworkInterface(NetworkInterface networkInterface)
      throws SocketException {
    // The checks short-circuit in this order: the null test comes first, and the hardware address
    // is fetched only for interfaces that are up, physical, non-loopback and not VM adapters.
    return networkInterface != null
        && networkInterface.isUp()
        && !networkInterface.isVirtual()
        && !networkInterface.isLoopback()
        && !isVMNetworkAdapter(networkInterface)
        && isValidHardwareAddress(networkInterface.getHardwareAddress());
  }
  
  /** Checks for common virtual machine network adapters. */
  private static boolean isVMNetworkAdapter(NetworkInterface networkInterface) {
    String name = networkInterface.getName();
    String[] vmNetworkPrefixes = { "vboxnet", "vmnet" };
    for (String prefix : vmNetworkPrefixes) {
      // The match is case-insensitive, so names such as "VMnet8" or "vboxnet0" are excluded.
      if (StringUtils.startsWithIgnoreCase(name, prefix)) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Rejects both a null address and an empty array, so only interfaces with real address bytes are
   * used.
   */
  private static boolean isValidHardwareAddress(byte[] hardwareAddress) {
    return hardwareAddress != null && hardwareAddress.length > 0;
  }

  /**
   * Adapts an Enumeration for use in a for-each loop. Every iterator() call shares the same
   * underlying enumeration, so the result can be traversed only once.
   */
  private static <E> Iterable<E> enumerationIter(final Enumeration<E> enumeration) {
    return new Iterable<E>() {
      @Override
      public Iterator<E> iterator() {
        return new Iterator<E>() {
          @Override
          public boolean hasNext() {
            return enumeration.hasMoreElements();
          }
          @Override
          public E next() {
            return enumeration.nextElement();
          }
          @Override
          public void remove() {
            throw new UnsupportedOperationException("Remove not supported by enumerationIter");
          }
        };
      }
    };
  }
}
