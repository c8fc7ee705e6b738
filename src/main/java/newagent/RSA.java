package newagent;

import java.math.BigInteger;

/**
 * The agent's own fixed RSA key pair (1024 bits). A proxy encrypts its IPv4 address with the
 * public half (MODULUS, PUBLIC_EXPONENT; the README lists them) and the agent decrypts it here.
 */
public class RSA {
	public static final BigInteger MODULUS = new BigInteger(
			"f68160129daaa7f4a492613d1e6a1cb0330c98944fff82b9678445ed26a22a7b"
			+ "0c98ea030392a8b4b71945bf2422417f5f013405d59dd3d7d5d3fd2f7e468644"
			+ "0801ac5d2ab248fc64b95df590964f64a28cf2931041d2359150531e7d4e9b0e"
			+ "f57531a6c35f1eb3cd1491b2f03a500aa021ea418e254676ebbd090cd635bcb1", 16);
	public static final BigInteger PUBLIC_EXPONENT = BigInteger.valueOf(65537);
	static final BigInteger PRIVATE_EXPONENT = new BigInteger(
			"383a5894c67c17e598e87edfb721533be9d914b0b7f2bb79d91ff5e75b69a031"
			+ "03359a2367dc3b39458eb1372161e2f8cfcdf174e73e220558940b6b9aed3150"
			+ "beba94364c4b31050fc4564a4956b4df063450c11ce5e4302551710e52d3fd6e"
			+ "e55421f7593f180a6fe6b16140cfdbfecb86ff9f243b3d5e0421a5cf0282dc1", 16);

	public BigInteger decrypt(BigInteger cipher) {
		return cipher.modPow(PRIVATE_EXPONENT, MODULUS);
	}
}
