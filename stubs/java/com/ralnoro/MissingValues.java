/* Stand-in for the maker's platform library: the special missing values of numeric prompts. */
package com.ralnoro;

/**
 * The missing value symbols: ".", "._" and ".A" to ".Z".
 */
public enum MissingValues
{
	Dot("."), Underscore("._"),
	A(".A"), B(".B"), C(".C"), D(".D"), E(".E"), F(".F"), G(".G"), H(".H"), I(".I"), J(".J"),
	K(".K"), L(".L"), M(".M"), N(".N"), O(".O"), P(".P"), Q(".Q"), R(".R"), S(".S"), T(".T"),
	U(".U"), V(".V"), W(".W"), X(".X"), Y(".Y"), Z(".Z");

	private final String _symbol;

	MissingValues(String symbol)
	{
		_symbol = symbol;
	}

	public String getSymbol()
	{
		return _symbol;
	}
}
