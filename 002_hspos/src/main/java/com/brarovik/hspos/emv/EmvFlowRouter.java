/*
 * Maps a numeric code to two things: a BusinessFlow handler and an ordered tag list. handlerFor
 * scans routes in order. On the first entry whose codes contain the code, it returns that entry's
 * cached instance, creating it from the entry's class on first use. tagsFor scans flowEntries for
 * an exact code match. Both tables are static and shared by all callers, so a handler created once
 * is reused by every later call for any code of the same entry. Neither lookup depends on the
 * other being called first.
 */
package com.brarovik.hspos.emv;

import com.brarovik.hspos.emv.flow.AidLoadStep;
import com.brarovik.hspos.emv.flow.BlacklistLoadStep;
import com.brarovik.hspos.emv.flow.CapkLoadStep;
import com.brarovik.hspos.emv.flow.EmvKernelStep;
import com.brarovik.hspos.emv.flow.MagstripeLoadStep;
import com.brarovik.hspos.emv.flow.PbocSaleStep;
import com.brarovik.hspos.emv.flow.PreAuthCancelStep;
import com.brarovik.hspos.emv.flow.PreAuthCompleteStep;
import com.brarovik.util.ArrayUtil;

public class EmvFlowRouter
{
	/**
	 * Shared fallback that handlerFor returns for unmatched codes and stores in any entry whose
	 * class could not be created. Callers get this same instance each time.
	 */
	public static final BusinessFlow defaultFlow = new BusinessFlow();

	/**
	 * No code appears in two entries, so the first match found by handlerFor is the only one. The
	 * handler field of each entry starts null and is set by handlerFor.
	 */
	private static HandlerEntry[] routes = new HandlerEntry[] {
			new HandlerEntry(PreAuthCancelStep.class, 5, 30),
			new HandlerEntry(PreAuthCompleteStep.class, 7, 6),
			new HandlerEntry(AidLoadStep.class, 73),
			new HandlerEntry(BlacklistLoadStep.class, 74),
			new HandlerEntry(CapkLoadStep.class, 72),
			new HandlerEntry(
					EmvKernelStep.class,
					new int[] { 4, 0, 22, 23, 20, 21, 17, 18, 45, 3, 1, 39,
							37, 40, 36, 35, 38, 8, 13 }),
			new HandlerEntry(MagstripeLoadStep.class, 44, 42),
			new HandlerEntry(PbocSaleStep.class, 76) };

	/**
	 * Returns the tag array of the first flowEntries entry with this code, or null when none
	 * matches. For example, tagsFor(11) gives {13, 3850} and tagsFor(2) gives null. The stored
	 * array itself is returned, so a caller that writes to it changes the table for every later
	 * lookup.
	 */
	public static int[] tagsFor(int code)
	{
		int[] tags = null;
		for (StepTags t : flowEntries)
		{
			if (t.code == code)
			{
				tags = t.tags;
				break;
			}
		}
		return tags;
	}

	// Returns the handler registered for the code, creating it on first use;
	// falls back to the default flow when no entry matches or creation fails.
	public static BusinessFlow handlerFor(int code)
	{
		BusinessFlow flow = defaultFlow;
		for (HandlerEntry h : routes)
		{
			// Skips entries whose codes do not contain the code; a negative index from
			// ArrayUtil.indexOf counts as no match.
			if (ArrayUtil.indexOf(code, h.codes) < 0)
			{
				continue;
			}

			// Creation happens at most once per entry, because after success or failure the field
			// is non-null. Tracing handlerFor(30): the first entry's codes {5, 30} contain 30, so
			// a PreAuthCancelStep is created, stored and returned. A later handlerFor(5) returns
			// that same object.
			if (h.handler == null)
			{
				try
				{
					// Class.newInstance needs an accessible no-argument constructor; any Exception
					// from it, including a failed cast to BusinessFlow, is caught below.
					h.handler = (BusinessFlow) h.type.newInstance();
				}
				catch (Exception e)
				{
					// The entry keeps defaultFlow from then on, so all its codes resolve to the
					// fallback and creation is not tried again.
					h.handler = defaultFlow;
					e.printStackTrace();
				}
			}
			flow = h.handler;
			break;
		}

		return flow;
	}

	/**
	 * Codes are unique, and tags keep their written order, repeats included, such as 2810 twice
	 * for code 40. Though declared below the methods, this static array is filled when the class
	 * is initialized, before tagsFor can be called from outside.
	 */
	private static final StepTags[] flowEntries = new StepTags[] {
			new StepTags(0, 12, 2, 7, 13, 2810, 3850),
			new StepTags(1, 2, 11, 12, 2, 7, 13, 2810, 2830, 7, 13, 1480,
					3880, 2390, 2400, 3850),
			new StepTags(3, 3, 12, 2, 2810, 8, 10, 11, 1, 13, 2390, 2400,
					3850),
			new StepTags(4, 2, 11, 12, 2, 7, 13, 2810, 2390, 2400, 3850),
			new StepTags(5, 3, 12, 5, 2, 2810, 10, 4, 11, 7, 13, 2390, 2400,
					3850),
			new StepTags(6, 12, 5, 2, 2810, 10, 4, 11, 1, 13, 2390, 2400,
					3850),
			new StepTags(7, 12, 5, 2, 2810, 10, 4, 11, 7, 13, 2390, 2400,
					3850),
			new StepTags(8, 3, 9, 15, 12, 2, 2810, 7, 13, 2390, 2400, 3850),
			new StepTags(9, 2320, 5, 3520, 2110, 4, 3540, 11, 2390, 2400,
					3850),
			new StepTags(10, 9, 15, 2120, 2390, 2400, 3850),
			new StepTags(11, 13, 3850),
			new StepTags(12, 13, 3850),
			new StepTags(13, 3, 9, 15, 12, 2, 2810, 7, 13, 2390, 2400, 3850),
			new StepTags(17, 11, 12, 2, 2250, 2220, 3560, 7, 13, 2810, 2390,
					2400, 3850),
			new StepTags(18, 3, 9, 15, 12, 2, 2810, 7, 13, 2390, 2400, 3850),
			new StepTags(19, 3, 12, 2, 2810, 8, 10, 11, 1, 13, 2390, 2400,
					3850),
			new StepTags(20, 3530, 12, 2, 11, 2220, 7, 13, 2810, 2390, 2400,
					3850),
			new StepTags(21, 3530, 3, 9, 15, 12, 2, 2810, 7, 13, 2390, 2400,
					3850),
			new StepTags(22, 12, 2, 2810, 7, 13, 3850),
			new StepTags(23, 3, 12, 2, 2810, 8, 10, 11, 1, 13, 2390, 2400,
					3850),
			new StepTags(24, 11, 2260, 2350, 7, 13, 2390, 2400, 3850),
			new StepTags(25, 3, 9, 15, 7, 13, 2390, 2400, 3850),
			new StepTags(26, 11, 2320, 5, 2190, 2180, 2260, 2240, 13, 2390,
					2400, 3850),
			new StepTags(27, 3, 9, 15, 2320, 13, 2390, 2400, 3850),
			new StepTags(28, 3, 2320, 5, 8, 10, 11, 1, 13, 2390, 2400, 3850),
			new StepTags(29, 2320, 5, 11, 2190, 2180, 2260, 2240, 13, 2390,
					2400, 3850),
			new StepTags(30, 3, 2320, 5, 10, 4, 11, 13, 2390, 2400, 3850),
			new StepTags(31, 2320, 5, 10, 2190, 4, 11, 2180, 2260, 2240, 13,
					2390, 2400, 3850),
			new StepTags(32, 3, 9, 15, 2320, 13, 2390, 2400, 3850),
			new StepTags(33, 2320, 5, 2190, 2240, 10, 4, 11, 1, 13, 2390,
					2400, 3850),
			new StepTags(34, 2320, 2180, 2260, 2240, 13, 3850),
			new StepTags(35, 11, 12, 2810, 3850),
			new StepTags(36, 3, 12, 2810, 10, 2440, 6, 9, 11, 1, 13, 2390,
					2400, 3850),
			new StepTags(37, 12, 2810, 2390, 2400, 3850),
			new StepTags(38, 3, 9, 15, 12, 2810, 2390, 2400, 3850),
			new StepTags(39, 12, 2810, 2390, 2400, 3850),
			new StepTags(40, 3370, 2, 2810, 3350, 2810, 2390, 2400, 3850),
			new StepTags(42, 12, 2, 11, 3570, 2230, 13, 1, 13, 2390, 2400,
					3850),
			new StepTags(44, 3370, 2, 2810, 3350, 2, 11, 3570, 2230, 7, 13,
					1, 13, 2390, 2400, 3850),
			new StepTags(45, 2320, 2, 2810, 13, 3850),
			new StepTags(46, 11, 12, 2830, 7, 13, 3850),
			new StepTags(47, 3, 9, 15, 12, 2830, 7, 13, 3850),
			new StepTags(48, 3, 12, 2830, 8, 10, 11, 1, 13, 3850),
			new StepTags(49, 12, 2830, 11, 7, 13, 3850),
			new StepTags(50, 3, 12, 2830, 10, 4, 11, 7, 13, 3850),
			new StepTags(51, 12, 2830, 10, 4, 11, 7, 13, 3850),
			new StepTags(52, 3, 9, 15, 12, 2830, 7, 13, 3850),
			new StepTags(53, 12, 2830, 10, 4, 11, 1, 13, 3850),
			new StepTags(54, 12, 2830, 7, 13, 3850),
			new StepTags(55, 13),
			new StepTags(59, 14, 13, 3850),
			new StepTags(69, 13, 3850),
			new StepTags(70, 13, 3850),
			new StepTags(71, 13, 3850),
			new StepTags(72, 13, 3850),
			new StepTags(73, 13, 3850),
			new StepTags(74, 13, 3850),
			new StepTags(75, 4, 13, 3850),
			new StepTags(76, 11, 12, 2810, 1480, 3880, 2390, 2400, 3850),
			new StepTags(77, 11, 3410, 13, 1455, 3850),
			new StepTags(78, 11, 13, 3845, 13, 1455, 3850),
			new StepTags(79, 3, 11, 2311, 13, 1455, 3850),
			new StepTags(80, 11, 3410, 13, 1455, 3850),
			new StepTags(81, 11, 13, 3845, 13, 1455, 3850),
			new StepTags(82, 3, 11, 2311, 13, 1455, 3850),
			new StepTags(83, 11, 2311, 13, 1455, 3850),
			new StepTags(84, 13, 1455, 3850),
			new StepTags(85, 13),
			new StepTags(135, 2270, 2310),
			new StepTags(136, 2270, 2310),
			new StepTags(137, 12, 2810, 3810),
			new StepTags(138, 12, 2810, 3810),
			new StepTags(139, 12, 2810, 3850),
			new StepTags(143, 9, 3110),
			new StepTags(144, 3110),
			new StepTags(145, 14),
			new StepTags(146, 3830),
			new StepTags(147, 2710), new StepTags(152, 9, 2710),
			new StepTags(153, 2710), new StepTags(154, 2710),
			new StepTags(155, 2710), new StepTags(156, 1470),
			new StepTags(157, 3890), new StepTags(162, 4290, 2380,
					4490, 2380, 4300),
			new StepTags(164, 4180, 4200,
					4190, 4210, 4520, 4150,
					4140, 4250),
			new StepTags(166, 4170, 4330,
					4530, 4110, 4380, 4460, 4450,
					4390, 4400, 4410, 4540, 4280,
					4510, 4500, 4542),
			new StepTags(171, 210), new StepTags(172, 220), new StepTags(173, 230),
			new StepTags(174, 240), new StepTags(175, 250), new StepTags(176, 260),
			new StepTags(177, 270), new StepTags(178, 280), new StepTags(182, 400),
			new StepTags(183, 410), new StepTags(184, 420), new StepTags(185, 4310, 4320),
			new StepTags(186, 4155, 4260, 4165, 4151, 4270, 4265),
			new StepTags(192, 4240), new StepTags(194, 4230), new StepTags(195, 4220),
			new StepTags(196, 2310, 4220),
			new StepTags(201, 2430, 2410, 2420, 3850),
			new StepTags(202, 2380, 2360, 2370, 3850), new StepTags(204, 1320),
			new StepTags(206, 2710), new StepTags(210, 2130, 2140, 3850),
			new StepTags(212, 2270, 2300, 2280, 2290, 3850),
			new StepTags(214, 2270, 2280, 2290, 3850),
			new StepTags(216, 2270, 3850), new StepTags(218, 3840) };

}
