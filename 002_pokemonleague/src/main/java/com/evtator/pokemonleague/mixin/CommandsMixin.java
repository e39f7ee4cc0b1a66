/*
 * Injects at the start of class_3244's method_43667 so each incoming class_7472 command string is
 * offered to CommandBlocker first; a true result cancels the callback and skips the rest of that
 * method.
 */
package com.evtator.pokemonleague.mixin;

import com.evtator.pokemonleague.util.CommandBlocker;

import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_7472;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_3244.class)
public class CommandsMixin
{
	@Shadow
	public class_3222 field_14140;

	// Stops a blocked command before the server handles it
	@Inject(
		method = "method_43667",
		at = {@At("HEAD")},
		cancellable = true
	)
	private void onHandleChatCommand(class_7472 packet, CallbackInfo ci)
	{
		// When the shadowed field is null, no check runs and the command proceeds.
		if (field_14140 != null)
		{
			String command = packet.comp_808();
			if (CommandBlocker.INSTANCE.tryBlockCommand(field_14140, command)) ci.cancel();
		}
	}
}
