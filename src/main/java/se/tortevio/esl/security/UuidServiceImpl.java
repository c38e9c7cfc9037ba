/*
 * Produces and checks a store UUID. generateStoreUuid returns one from an environment variable
 * when it is set. Otherwise it builds a time-based UUID whose node field is a six-byte MAC address
 * and saves that value in user preferences. validateUUID accepts random UUIDs, the saved value, or
 * any UUID whose node matches the MAC of a current interface.
 */
package se.tortevio.esl.security;

import com.fasterxml.uuid.EthernetAddress;
import com.fasterxml.uuid.Generators;
import com.fasterxml.uuid.NoArgGenerator;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.UUID;
import java.util.prefs.Preferences;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

import se.tortevio.basesupport.util.SystemParameters;

@Service("UuidService")
public class UuidServiceImpl implements UuidService
{
	private static final Logger log = LogManager.getLogger(UuidServiceImpl.class);

	@Override
	public UUID generateStoreUuid()
	{
		try
		{
			String envStoreUuid = System.getenv("PRICER_STORE_UUID");
			if (envStoreUuid != null)
			{
				// An environment value is returned without being saved. A malformed one throws
				// IllegalArgumentException, which the IOException handler does not catch.
				return UUID.fromString(envStoreUuid);
			}
			InetAddress inetAddress = InetAddress.getLocalHost();
			NetworkInterface networkInterface = NetworkInterface
				.getByInetAddress(inetAddress);
			// The local host's interface is kept only if it has a six-byte MAC, which getUuid
			// requires for the node field.
			if (networkInterface == null || networkInterface.getHardwareAddress() == null ||
				networkInterface.getHardwareAddress().length != 6)
			{
				networkInterface = getInternetConnectedInterface();
			}
			UUID uuid = getUuid(networkInterface);

			Preferences preferences = Preferences.userNodeForPackage(UuidService.class);
			preferences.put(SystemParameters.STORE_UUID.getKey(), uuid.toString());

			return uuid;
		}
		catch (IOException e)
		{
			log.error("L52800 : Failed to generate UUID.", e);
			// This is reached when the local host name cannot be resolved or an interface query
			// fails.
			return null;
		}
	}

	/**
	 * Picks an interface with a MAC address, preferring one with a site local address
	 * over any other non-loopback one.
	 */
	private NetworkInterface getInternetConnectedInterface() throws SocketException
	{
		NetworkInterface candidateIface = null;

		Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
		while (ifaces.hasMoreElements())
		{
			NetworkInterface iface = ifaces.nextElement();
			if (iface.getHardwareAddress() != null && iface.getHardwareAddress().length == 6)
			{
				Enumeration<InetAddress> inetAddrs = iface.getInetAddresses();
				while (inetAddrs.hasMoreElements())
				{
					InetAddress inetAddr = inetAddrs.nextElement();
					if (!inetAddr.isLoopbackAddress())
					{
						// An interface with a site-local (private range) address returns at once.
						// Otherwise the first interface with some other non-loopback address is
						// kept, and the result is null if none qualifies.
						if (inetAddr.isSiteLocalAddress())
						{
							return iface;
						}
						else if (candidateIface == null)
						{
							candidateIface = iface;
						}
					}
				}
			}
		}
		return candidateIface;
	}

	@Override
	public boolean validateUUID(UUID uuid)
	{
		// Random (version 4, IETF variant) UUIDs are always accepted.
		if (uuid.variant() == 2 && uuid.version() == 4)
		{
			return true;
		}

		Preferences preferences = Preferences.userNodeForPackage(UuidService.class);
		String savedUuid = preferences.get(SystemParameters.STORE_UUID.getKey(), "");
		if (savedUuid.equals(uuid.toString()))
		{
			return true;
		}

		try
		{
			Enumeration<NetworkInterface> enumeration = NetworkInterface.getNetworkInterfaces();

			while (enumeration.hasMoreElements())
			{
				NetworkInterface networkInterface = enumeration.nextElement();
				UUID nicUUID = getUuid(networkInterface);
				// getUuid makes a new UUID on each call, but its node is the interface MAC, so
				// equal node() values match any UUID generated from that hardware. node() works
				// only on time-based UUIDs, so input reaching here must be version 1.
				if (nicUUID != null && nicUUID.node() == uuid.node())
				{
					return true;
				}
			}
			return false;
		}
		catch (SocketException e)
		{
			log.error("E52801 : Failed to check UUIDs for network interfaces.");
			return false;
		}
	}

	/**
	 * Returns null for interfaces that lack a six-byte MAC, such as loopback, and validateUUID
	 * skips those.
	 */
	protected UUID getUuid(NetworkInterface networkInterface) throws SocketException
	{
		byte[] hardwareAddress = networkInterface.getHardwareAddress();
		if (hardwareAddress != null && hardwareAddress.length == 6)
		{
			EthernetAddress ethernetAddress = new EthernetAddress(hardwareAddress);
			NoArgGenerator generator = Generators.timeBasedGenerator(ethernetAddress);
			return generator.generate();
		}
		return null;
	}
}
